/*
 * Holds the doctor's profile and certification data as plain fields. It is Serializable, so the
 * whole object can travel through Java serialization, such as a Serializable Intent extra. With no
 * serialVersionUID declared, the runtime derives one from the class shape, so adding or removing a
 * field makes older serialized copies unreadable. Most fields have a getter and a setter. The
 * three area fields have only getters, so they keep whatever value they were given when the object
 * was filled.
 */
package cn.drateria.edao.doctor.model;

import java.io.Serializable;

/**
 * The doctor's profile detail and certification (GET /iface/doctor/expand). sex is "0" female or
 * "1" male; authentication is 0 none, 1 submitted, 2 certified; the image fields hold file keys;
 * pAreaAddress is the address of the parent area of areaId.
 */
public class UserInfoModel implements Serializable {

    /**
     * Left unset it stays 0, which reads as the none state.
     */
    private int authentication;
    /**
     * Kept as text, so compare it against "0" or "1" as strings, not as numbers.
     */
    private String sex;
    private String birthday;
    private String email;
    private String des;
    private String specialize;
    private String hospital;
    private String jobTitle;
    private String departmentsId;
    private String departmentsName;
    private String dissertation;
    private String education;
    /**
     * These three hold file keys, not image bytes.
     */
    private String certificateImg1;
    private String certificateImg2;
    private String jobImg;
    /**
     * No setters exist for areaId, areaAddress or pAreaAddress, so only whatever fills the object,
     * such as a deserializer, sets them.
     */
    private String areaId;
    private String areaAddress;
    private String pAreaAddress;

    public int getAuthentication() {
        return authentication;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getSpecialize() {
        return specialize;
    }

    public void setSpecialize(String specialize) {
        this.specialize = specialize;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getDepartmentsId() {
        return departmentsId;
    }

    public void setDepartmentsId(String departmentsId) {
        this.departmentsId = departmentsId;
    }

    public String getDepartmentsName() {
        return departmentsName;
    }

    public void setDepartmentsName(String departmentsName) {
        this.departmentsName = departmentsName;
    }

    public String getDissertation() {
        return dissertation;
    }

    public void setDissertation(String dissertation) {
        this.dissertation = dissertation;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getCertificateImg1() {
        return certificateImg1;
    }

    public void setCertificateImg1(String certificateImg1) {
        this.certificateImg1 = certificateImg1;
    }

    public String getCertificateImg2() {
        return certificateImg2;
    }

    public void setCertificateImg2(String certificateImg2) {
        this.certificateImg2 = certificateImg2;
    }

    public String getJobImg() {
        return jobImg;
    }

    public void setJobImg(String jobImg) {
        this.jobImg = jobImg;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getAreaAddress() {
        return areaAddress;
    }

    public String getpAreaAddress() {
        return pAreaAddress;
    }
}
