/*
 * Holds at most one non-cancelable spinner dialog and its message; the message is saved to the
 * Bundle under mPbText and shown again by restoreProgress, so progress survives recreation of the
 * activity.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

class ProgressController
{
	ProgressDialog progressDialog;
	String pbText;

	public void dismiss()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			pbText = null;
		}
	}

	public void restoreProgress(Activity act, Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			pbText = savedInstanceState.getString("mPbText");
			if (pbText != null)
			{
				show(act, pbText);
			}
		}
	}

	public void show(Activity act, String msg)
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		pbText = msg;
		progressDialog = new ProgressDialog(act);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();

	}

	protected void saveState(Bundle outState)
	{
		outState.putString("mPbText", pbText);
	}

	/**
	 * Answers from the remembered text rather than the dialog's own visibility; dismiss clears it.
	 */
	public boolean isShowing()
	{
		return pbText != null;
	}

}
