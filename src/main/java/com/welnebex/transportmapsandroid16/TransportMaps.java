/*
 * Browses a remote map catalogue in three levels and starts downloads of chosen maps. onCreate
 * reads the Country and City extras to pick the request URL, prompt and XML tag. Each onStart
 * fetches and parses that XML on a background thread and posts the new lists to the UI thread
 * through the Handler. Tapping a country or city opens another instance of this activity one level
 * deeper; tapping a map runs DownloadDialog for the map (request 3) and then its icon (request 4),
 * with onActivityResult moving from one step to the next.
 */
package com.welnebex.transportmapsandroid16;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TransportMaps extends Activity {
    ArrayAdapter<String> strings;
    ListView listView;
    ProgressBar waitProgress;
    Context context;
    TextView infoText;
    CharSequence country;
    CharSequence city;
    Handler handle=new Handler();
    /**
     * In map mode items, mapFiles and iconFiles are parallel by index; they are replaced together
     * only on the UI thread.
     */
    ArrayList<String> items=new ArrayList<String>();
    ArrayList<String> mapFiles=new ArrayList<String>();
    ArrayList<String> iconFiles=new ArrayList<String>();
    String infoTextContent=null;
    String urlText=null;
    String searchTag=null;
    /**
     * List hidden while a deeper level is open, shown again when any result other than request 3
     * or 4 comes back.
     */
    View currentView;
    /**
     * Position of the map whose download chain is running, read back by onActivityResult to find
     * its file names.
     */
    int selectedItem;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        context=this;

        //display default layout
        listView=new ListView(this);
        ((LinearLayout)findViewById(R.id.mainLinear)).addView(listView);
        listView.setOnItemClickListener(onItemClickListener);

        infoText=(TextView)findViewById(R.id.infoText);

        waitProgress=(ProgressBar)findViewById(R.id.download_progress);

        Bundle extras=getIntent().getExtras();
        if(extras!=null){
            city=extras.getCharSequence("City");
            country=extras.getCharSequence("Country");
        }
        else{
            city=null;
            country=null;
        }
        // With no extras the top level lists countries; a country alone lists its cities; both
        // list that city's maps. Each value put in the URL is the underscore form passed by the
        // click handler.
        if(city==null&&country==null){
            urlText="http://downloads.example/maps/request.php";
            infoTextContent="Choose a Country";
            searchTag="Country";
        }
        else if(country!=null&&city==null){
            urlText="http://downloads.example/maps/request.php?request=City&country="+country;
            infoTextContent="Choose a City";
            searchTag="City";
        }
        else if(country!=null&&city!=null){
            urlText="http://downloads.example/maps/request.php?request=Map&country="+country+"&city="+city;
            infoTextContent="Choose a Map";
            searchTag="Map";
        }
    }
    
    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, so returning from a deeper level fetches the list again.
        inflateList();
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode==3){
    		if(resultCode==RESULT_OK){
    			// The map download finished; an icon name in the same row starts a second download
    			// saved as country.city.icon, the same naming as the map file.
    			String imgFile=iconFiles.get(selectedItem);
    			if(imgFile!=null){
    				//icon exists, need to download it!
    		    	Intent iconDownload=new Intent(context,DownloadDialog.class);
    		    	iconDownload.putExtra("URL", "http://downloads.example/maps/"+country+"/"+city+"/"+imgFile);
    		    	iconDownload.putExtra("File", country+"."+city+"."+imgFile);
    		    	startActivityForResult(iconDownload,4);
    			}
    			else{
    				//no icon, remove the previous mapfile
    		    	File f=new File(country+"."+city+"."+mapFiles.get(selectedItem));
    		    	if(f.exists())
    		    		f.delete();
    			}
    		}
    	}
    	else if(requestCode==4){
    		// Only an explicit cancel of the icon download removes both files under
    		// /sdcard/TransportMaps, named with the same country.city.name pattern as the File
    		// extras.
    		if(resultCode!=RESULT_OK){
    			if(resultCode==RESULT_CANCELED){
					//cancelled
					//remove map and other stuffs
    		    	File f=new File("/sdcard/TransportMaps/"+country+"."+city+"."+mapFiles.get(selectedItem));
    		    	if(f.exists())
    		    		f.delete();
    		    	f=new File("/sdcard/TransportMaps/"+country+"."+city+"."+iconFiles.get(selectedItem));
    		    	if(f.exists())
    		    		f.delete();
    			}
    		}
    	}
    	else{
    		// Any other request code, here the deeper level opened with code 2, ends with the list
    		// made visible again.
    		currentView.setVisibility(View.VISIBLE);
    	}
    }
    
    private static boolean isPlainFileName(String name){
        // Null passes because a missing attribute is stored as null. Otherwise the name must equal
        // its own last path component and contain no backslash: "b.jpg" passes, "a/b.jpg" fails
        // because getName returns "b.jpg".
        return name==null||(new File(name).getName().equals(name)&&name.indexOf('\\')<0);
    }

    @SuppressWarnings("null")
	private void inflateList(){
        // Network and parsing run off the UI thread; every view change goes through handle.post,
        // which runs it on the main thread where the activity and its Handler were created.
        new Thread(){public void run(){
            //filled here, then shown in place of the current lists on the UI thread
            final ArrayList<String> newItems=new ArrayList<String>();
            final ArrayList<String> newMapFiles=new ArrayList<String>();
            final ArrayList<String> newIconFiles=new ArrayList<String>();
            URLConnection conn;
            // Each failure below posts a message, hides the progress bar and returns without
            // touching the current lists.
            try{URL url=new URL(urlText);conn=url.openConnection();}
            catch(IOException e){
                Runnable postError=new Runnable(){public void run(){
                    infoText.setText("Network Connection Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(postError);
                return;
            }
        	//parse xml
            Document doc;
            try{DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
                DocumentBuilder db=dbf.newDocumentBuilder();
                doc=db.parse(conn.getInputStream());
            }
            catch(IOException e){
                Runnable postError=new Runnable(){public void run(){
                    infoText.setText("Network Connection Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(postError);
                return;
            } catch (ParserConfigurationException e) {
                Runnable postError=new Runnable(){public void run(){
                    infoText.setText("Internal Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(postError);
                return;
			} catch (SAXException e) {
                Runnable postError=new Runnable(){public void run(){
                    infoText.setText("Internal Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(postError);
                return;
			}
        	//get Nodes
            int nbNodes=doc.getElementsByTagName(searchTag).getLength();
            for(int i=0;i<nbNodes;i++){
                Node currentNode=doc.getElementsByTagName(searchTag).item(i);
                String nodeValue=currentNode.getFirstChild().getNodeValue();
                // searchTag only ever holds one of the literals set in onCreate, so comparing
                // references matches the "Map" literal.
                if(searchTag=="Map"){
                    Node mapFileName=currentNode.getAttributes().getNamedItem("file");
                    Node iconFileName=currentNode.getAttributes().getNamedItem("icon");
                    // A row whose file or icon attribute is not a plain name is skipped before
                    // anything is added, so the three lists keep the same length and positions.
                    if((mapFileName!=null&&!isPlainFileName(mapFileName.getNodeValue()))
                        ||(iconFileName!=null&&!isPlainFileName(iconFileName.getNodeValue()))){
                        continue;
                    }
                    newItems.add(nodeValue.replace('_', ' '));
                    // A missing attribute adds null so later rows stay at the same index; a null
                    // icon makes onActivityResult skip the icon download.
                    if(mapFileName!=null){newMapFiles.add(mapFileName.getNodeValue());}
                    else{newMapFiles.add(null);}
                    if(iconFileName!=null){newIconFiles.add(iconFileName.getNodeValue());}
                    else{newIconFiles.add(null);}
                }
                else{
                    // Country and city names are checked too, since they are passed on and later
                    // joined into download paths and file names.
                    if(!isPlainFileName(nodeValue)){
                        continue;
                    }
                    // Underscores become spaces for display; the click handler turns spaces back
                    // into underscores before passing the name on.
                    newItems.add(nodeValue.replace('_', ' '));
                }
            }
            strings=new ArrayAdapter<String>(context,R.layout.textlist,newItems);

            Runnable postList=new Runnable(){public void run(){
                // Swapping the three lists in the same runnable as setAdapter keeps click
                // positions matching the rows on screen.
                items=newItems;
                mapFiles=newMapFiles;
                iconFiles=newIconFiles;
                listView.setAdapter(strings);
                infoText.setText(infoTextContent
                    +"\n If your map isn't in the list please visit http://downloads.example/ to upload it.");
                waitProgress.setVisibility(View.GONE);
            }};
            handle.post(postList);
        }}.start();
    }
			
    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> l, View v, int position, long id){
            if(city==null&&country==null){
                Intent countryIntent=new Intent(context,TransportMaps.class);
                // The chosen name goes back to underscore form; the list is hidden here and
                // restored in onActivityResult when the child returns.
                countryIntent.putExtra("Country",items.get(position).replace(' ','_'));
                currentView=l;
                currentView.setVisibility(View.GONE);
                startActivityForResult(countryIntent, 2);
            }
            else if(country!=null&&city==null){
                Intent cityIntent=new Intent(context,TransportMaps.class);
                cityIntent.putExtra("Country",country);
                cityIntent.putExtra("City",items.get(position).replace(' ','_'));
                currentView=l;
                currentView.setVisibility(View.GONE);
                startActivityForResult(cityIntent, 2);
            }
            else if(country!=null&&city!=null){
            	//start downloading with popup, chain to check if icon exists too
    	    	Intent mapDownload=new Intent(context,DownloadDialog.class);
    	    	// URL path and local file name both use country, city and the file attribute:
    	    	// country France, city Paris, file m.jpg gives .../France/Paris/m.jpg saved as
    	    	// France.Paris.m.jpg.
    	    	mapDownload.putExtra("URL", "http://downloads.example/maps/"+country+"/"+city+"/"+mapFiles.get(position));
    	    	mapDownload.putExtra("File", country+"."+city+"."+mapFiles.get(position));
    	    	selectedItem=position;
    			startActivityForResult(mapDownload,3);
            }
        }
    };
}
