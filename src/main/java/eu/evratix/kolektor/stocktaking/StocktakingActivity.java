/*
 * Entry screen for stocktaking with two buttons. One opens the document list and the other opens
 * the search screen; both pass on the stock id, source, login and password received in the intent
 * extras. Each button is enabled and coloured from a global Kolektor flag, where 1 means allowed.
 * The screen finishes itself after launching either target, so it is not left in the back stack.
 */
package eu.evratix.kolektor.stocktaking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import eu.evratix.kolektor.Kolektor;
import eu.evratix.kolektor.R;

public class StocktakingActivity extends AppCompatActivity {

    /**
     * These fields stay null when the intent carries no extras, and are then passed on as null
     * extras.
     */
    private String stockID;
    private String source;
    private String login;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktaking);

        Button buttonList =  (Button) findViewById(R.id.stocktaking_list);
        Button buttonSearch =  (Button) findViewById(R.id.stocktaking_search);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            stockID = data.getString("choosedStockId");
            source = data.getString("source");
            login = data.getString("login");
            password = data.getString("password");
        }

        // Only the value 1 enables the list button; any other value disables it and greys it out.
        if (Kolektor.sAllowControlInv == 1) {
            buttonList.setEnabled(true);
            setViewBackground(buttonList, true);
        } else {
            buttonList.setEnabled(false);
            setViewBackground(buttonList, false);
        }

        // The search button follows the same rule using sAllowAddInv.
        if (Kolektor.sAllowAddInv == 1) {
            buttonSearch.setEnabled(true);
            setViewBackground(buttonSearch, true);
        } else {
            buttonSearch.setEnabled(false);
            setViewBackground(buttonSearch, false);
        }

        buttonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StocktakingActivity.this, StocktakingListDocActivity.class);
                intent.putExtra("choosedStockId", stockID);
                intent.putExtra("source", source);
                intent.putExtra("login", login);
                intent.putExtra("password", password);
                startActivity(intent);
                // Closes this menu so that Back from the next screen does not return here.
                finish();
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StocktakingActivity.this,StocktakingSearchActivity.class);
                intent.putExtra("choosedStockId", stockID);
                intent.putExtra("source", source);
                intent.putExtra("login", login);
                intent.putExtra("password", password);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Replaces the button background with a flat colour: orange when enabled and light grey when
     * disabled, which is the only visual cue of the state.
     */
    private void setViewBackground(View view, boolean enabled) {
        if (enabled){
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.evratix_light_orange));
        }
        else {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.light_grey));
        }
    }
}
