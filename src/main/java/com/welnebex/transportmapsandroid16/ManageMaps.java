/*
 * Menu screen with two buttons: one starts the TransportMaps activity, the other starts
 * RemoveMaps, and either choice calls finish so this menu closes.
 */
package com.welnebex.transportmapsandroid16;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ManageMaps extends Activity {

	Button addMaps;
	Button removeMaps;
	View currentView;
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept so the anonymous listeners can build intents, because inside them this refers to
		// the listener, not the activity.
		context = this;
		
		setContentView(R.layout.managemaps);

		addMaps = (Button) findViewById(R.id.addmaps);
		removeMaps = (Button) findViewById(R.id.removemaps);	
		
		// Both listener fields are set when the activity is constructed, so they exist before
		// onCreate attaches them.
		addMaps.setOnClickListener(addMapsListener);
		removeMaps.setOnClickListener(removeMapsListener);
	}
	
	private View.OnClickListener addMapsListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent intent = new Intent(context,TransportMaps.class);
        	startActivity(intent);
        	finish();
        }
    };   
	
	private View.OnClickListener removeMapsListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent intent = new Intent(context,RemoveMaps.class);
        	startActivity(intent);
        	finish();
        }
    };
    
}
