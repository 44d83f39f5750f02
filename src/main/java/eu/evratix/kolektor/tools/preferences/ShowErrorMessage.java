/*
 * Shows the most recent error of type 1 from the app-error content provider: its date and its
 * message. When there are no such rows, or the query throws, it shows the current date and a "no
 * errors" text instead.
 */
package eu.evratix.kolektor.tools.preferences;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.database.error.AppErrorContentDescriptor;

import java.util.Date;

public class ShowErrorMessage extends PreferenceFragment {

	private static final String TAG = "ErrorInfo";
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept as the context for the content resolver in onCreateView.
		this.context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_error,null,false);

		TextView date = (TextView) view.findViewById(R.id.error_date);
		TextView msg = (TextView) view.findViewById(R.id.error_message);

		try {
			String sel = "error_type=?";
			String[] selArgs = {"1"};
			// No sort order is passed, so "last" below means the last row in the order the
			// provider returns.
			Cursor cursor = context.getContentResolver().query(AppErrorContentDescriptor.Error.CONTENT_URI,AppErrorContentDescriptor.Error.projection,sel,selArgs,null);

			if (cursor.getCount()<=0) {
				Date dateToday = new Date(System.currentTimeMillis());
				String nodata = getString(R.string.no_errors_log);
				date.setText(dateToday.toString());
				msg.setText(nodata);
			}
			else if (cursor.moveToLast()) {
				// Columns 4 and 3 are read as the date and the message, following the order of the
				// error projection.
				String lastDate = cursor.getString(4);
				String lastError = cursor.getString(3);
				date.setText(lastDate);
				msg.setText(lastError);
				Log.d(TAG, "onCreateView: date = "+lastDate);
				Log.d(TAG, "onCreateView: message = "+lastError);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			Date dateToday = new Date(System.currentTimeMillis());
			String nodata = getString(R.string.no_errors_log);
			date.setText(dateToday.toString());
			msg.setText(nodata);
		}

		return view;
	}
}
