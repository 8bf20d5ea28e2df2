/*
 * Checks the QR-code screen in its fromUser mode. The hospital and department labels come from a
 * UserInfoModel set on the application, and the QR image written to the keeper's path first
 * encodes the doctor's uid, then, after share is tapped, the patient app's download address.
 * qrText reads that image back with ImageIO and ZXing, so the test compares decoded text rather
 * than pixels. The share dialog's message button must start an SMS composer whose body opens with
 * the doctor's introduction and ends with the download address.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.constants.keeper.BaseKeeperConstants;
import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.UserInfoModel;

public class AddNewPatientActivityTest extends ServerTestBase {

    /** The text of the QR image last written by EncodingHandler. */
    private static String qrText() throws Exception {
        BufferedImage image = ImageIO.read(new File(new BaseKeeperConstants().QRCode_PATH(app())));
        // getRGB packs each pixel as one ARGB int, row by row with a scan size equal to the width,
        // which is the layout RGBLuminanceSource takes.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white for QRCodeReader; decode throws
        // when no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void myQrCodeHoldsMyUidAndTheInvitationGoesToTheSmsComposer() throws Exception {
        loginAs("d1", "td1");
        MainApplication app = (MainApplication) app();
        // The name and hospital details are set directly on the application so the labels and the
        // SMS body show known values.
        BaseUserModel user = new BaseUserModel();
        user.setNickName("林志远");
        app.setBaseUserModel(user);
        UserInfoModel info = new UserInfoModel();
        info.setHospital("杭州市第一人民医院");
        info.setDepartmentsName("心血管内科");
        app.setUserInfoModel(info);

        AddNewPatientActivity activity = open(AddNewPatientActivity.class,
                new Intent(app, AddNewPatientActivity.class).putExtra("fromUser", true));
        assertEquals("我的二维码", text(activity, R.id.top_tab_title));
        assertEquals("杭州市第一人民医院", text(activity, R.id.hospital));
        assertEquals("心血管内科", text(activity, R.id.section));
        assertEquals("d1", qrText());

        // Share rewrites the same QR file, so the second qrText reads the new code.
        click(activity, R.id.add_newpatient_share);
        assertEquals("http://files.example/apk/patient.apk", qrText());
        ShadowDialog.getLatestDialog().findViewById(R.id.addpatient_sendmsg).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").startsWith("我是林志远医生"));
        assertTrue(sms.getStringExtra("sms_body").endsWith("下载地址：http://files.example/apk/patient.apk"));
    }
}
