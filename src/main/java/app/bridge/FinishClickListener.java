package app.bridge;

import android.content.DialogInterface;

import com.cyvatro.kaixindanao.MainActivity;

// 对话框按钮：关闭 Activity。
public final class FinishClickListener implements DialogInterface.OnClickListener { public final MainActivity activity; public FinishClickListener(MainActivity a){activity=a;} @Override public void onClick(DialogInterface d,int w){activity.finish();} }
