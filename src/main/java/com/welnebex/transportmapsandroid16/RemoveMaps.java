/*
 * Lists the downloaded map images in /sdcard/TransportMaps and deletes one when it is tapped.
 * populateMapsItems scans the folder, turns each file name into a "city  map" label and keeps the
 * full paths in itemsFile at the same indexes as the labels. The click listener uses the tapped
 * position to find the path, deletes the map and its matching icon, then rescans so labels and
 * paths are rebuilt together.
 */
package com.welnebex.transportmapsandroid16;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class RemoveMaps extends Activity {
    Context context;
    ProgressBar waitProgress;
    TextView infoText;
    ListView listView;
    /**
     * Absolute paths in the same order as the list labels; valid only until the next rescan, which
     * clears and refills it.
     */
    ArrayList<String> itemsFile=new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //get context
        context=this;

        //display default layout
        listView=new ListView(this);
        ((LinearLayout)findViewById(R.id.mainLinear)).addView(listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setTextFilterEnabled(true);

        //info text (on the bottom)
        infoText=(TextView)findViewById(R.id.infoText);
        infoText.setText("Click on a map to remove it");

        //used for download bar
        waitProgress=(ProgressBar)findViewById(R.id.download_progress);
        waitProgress.setVisibility(View.GONE);

        populateMapsItems();
    }
    
    private void populateMapsItems(){        
        File dirFile=new File("/sdcard/TransportMaps/");
        FilenameFilter filter=new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Only names containing .map_ and ending in .jpg are shown, so a dot is still left
                // in the name once .jpg is cut off.
                return filename.endsWith(".jpg")&&filename.contains(".map_");
            }
        };
        File[] fileList=dirFile.listFiles(filter);
        ArrayList<String> items=new ArrayList<String>();
        itemsFile.clear();
        if(fileList!=null){
            for(int i=0;i<fileList.length;i++){
                CharSequence itemName=fileList[i].getName();
                //Take the last point
                int lastDot=itemName.toString().lastIndexOf('.');
                // For France.Paris.map_Metro_Line.jpg this leaves France.Paris.map_Metro_Line; the
                // next dot found starts .map_Metro_Line, whose text after the first underscore
                // becomes "Metro Line", and itemName shrinks to France.Paris.
                itemName=itemName.toString().subSequence(0, lastDot);
                lastDot=itemName.toString().lastIndexOf('.');
                //map name is the part after the first underscore of the last segment
                CharSequence mapName=itemName.toString().subSequence(lastDot,itemName.length());
                int underscore=mapName.toString().indexOf('_');
                mapName=mapName.toString().subSequence(underscore+1, mapName.length()).toString().replace('_', ' ');
                itemName=itemName.toString().subSequence(0, lastDot);
                
                //display city
                underscore=itemName.toString().lastIndexOf('.');
                CharSequence cityName=itemName.toString().subSequence(underscore+1, itemName.toString().length()).toString().replace('_', ' ');
                items.add(cityName+"  "+mapName);
                itemsFile.add(fileList[i].getAbsolutePath());
            }
        }
        ArrayAdapter<String> strings = new ArrayAdapter<String>(context,R.layout.textlist,items);
        listView.setAdapter(strings);
    }
	
    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){
    	public void onItemClick(AdapterView<?> list, View view, int position,long id){
            File f;
            f=new File(itemsFile.get(position));
            f.delete();
        	// The icon shares the map's name with .icon_ in place of .map_ and .png in place of
        	// .jpg; it is removed only when present.
        	f=new File(itemsFile.get(position).replace(".map_",".icon_").replace(".jpg", ".png"));
        	if(f.exists()){
        		f.delete();
        	}
        	// Rescanning after deletion keeps itemsFile aligned with the shown list, so later
        	// positions point at the right paths.
        	populateMapsItems();
    	}
    };
}
