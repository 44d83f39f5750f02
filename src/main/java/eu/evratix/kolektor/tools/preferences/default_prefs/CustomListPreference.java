/*
 * A list preference whose choice dialog gets a custom header, showing the text given to setTitle,
 * and a negative button with its own label and color. setTitle must run before the dialog opens,
 * since the header is built from that text.
 */
package eu.evratix.kolektor.tools.preferences.default_prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.evratix.kolektor.R;

public class CustomListPreference extends ListPreference {
	
	private String title;
	
	public CustomListPreference(Context context)
	{
		super(context);
	}
	
	public CustomListPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(final android.app.AlertDialog.Builder builder) { 
	    super.onPrepareDialogBuilder(builder); 
	    final LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    ViewGroup customView = (ViewGroup) li.inflate(R.layout.contxtual_header, null);
	 
	    TextView textView = (TextView)customView.findViewById(R.id.context_menu_title);		
        textView.setText(title);
        
        builder.setCustomTitle(customView);
	}
	
	@Override
	protected void showDialog(Bundle state) { 
	     super.showDialog(state);
	     // The dialog's buttons exist only once it is shown, so this lookup must follow
	     // super.showDialog.
	     AlertDialog dialog = (AlertDialog)getDialog();
	     dialog.getButton(Dialog.BUTTON_NEGATIVE).setText(R.string.button_cancel);
	     dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(),R.color.evratix_dark_orange));
	 }
	
	/**
	 * Takes a String, so String arguments pick this over the inherited CharSequence setter; it
	 * only stores the header text and leaves the preference's own title unchanged.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
 
}
