/*
 * Shows a fixed list of seven banks, each with a name and icon, and returns the tapped bank's name
 * to the caller. The adapter and the click handler both read the same arrayList, so a row's
 * position maps straight to its BankModel. The choice is sent back under "bankName" with RESULT_OK
 * before the activity finishes.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;

import java.util.ArrayList;

/**
 * 选择银行
 */
public class BankListActivity extends ParentActivity implements AdapterView.OnItemClickListener{
	/**
	 * Filled once in onCreate. List order sets the row order and the index used in onItemClick.
	 */
	public ArrayList<BankModel> arrayList = new ArrayList<BankModel>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_list);
		initTop(this);
		getTitleText().setText("选择银行");
		getCommitBtn().setVisibility(View.GONE);
		ListView listView = (ListView)findViewById(R.id.list);
		arrayList.add(new BankModel("中国银行",R.mipmap.icon_boc_normal));
		arrayList.add(new BankModel("中国工商银行",R.mipmap.icon_icbc_normal));
		arrayList.add(new BankModel("中国建设银行",R.mipmap.icon_ccb_normal));
		arrayList.add(new BankModel("中国农业银行",R.mipmap.icon_abc_normal));
		arrayList.add(new BankModel("中国邮政储蓄银行",R.mipmap.icon_psbc_normal));
		arrayList.add(new BankModel("招商银行",R.mipmap.icon_cmb_normal));
		arrayList.add(new BankModel("交通银行",R.mipmap.icon_bcm_normal));
		listView.setAdapter(new MyAdapter());
		listView.setOnItemClickListener(this);
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Intent intent = new Intent();
		// Position i indexes arrayList directly because the adapter serves that same list.
		intent.putExtra("bankName",arrayList.get(i).getBankName());
		setResult(RESULT_OK,intent);
		finish();
	}

	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public BankModel getItem(int i) {
			return arrayList.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, and rows are looked up by position instead.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Inflates a fresh row on every call, without reusing the recycled view.
			View v = LayoutInflater.from(BankListActivity.this).inflate(R.layout.itembank_list, null);
			ImageView imageView = (ImageView)v.findViewById(R.id.image);
			imageView.setImageResource(getItem(i).getResId());
			TextView textView = (TextView)v.findViewById(R.id.text);
			textView.setText(getItem(i).getBankName());
			return v;
		}
	}

	/**
	 * Holds one bank's display name and icon resource id.
	 */
	class BankModel{
		private String bankName;

		public String getBankName() {
			return bankName;
		}

		public int getResId() {
			return resId;
		}

		private int resId;

		BankModel(String bankName, int resId) {
			this.bankName = bankName;
			this.resId = resId;
		}
	}
}
