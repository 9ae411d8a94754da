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
    ArrayList<String> items=new ArrayList<String>();
    ArrayList<String> attributes0=new ArrayList<String>();
    ArrayList<String> attributes1=new ArrayList<String>();
    String infoTextContent=null;
    String urlText=null;
    String searchTag=null;
    View currentView;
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
        inflateList();
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode==3){
    		if(resultCode==RESULT_OK){
    			String imgFile=attributes1.get(selectedItem);
    			if(imgFile!=null){
    				//icon exists, need to download it!
    		    	Intent iconWebBrowser=new Intent(context,DownloadDialog.class);
    		    	iconWebBrowser.putExtra("URL", "http://downloads.example/maps/"+country+"/"+city+"/"+imgFile);
    		    	iconWebBrowser.putExtra("File", country+"."+city+"."+imgFile);
    		    	startActivityForResult(iconWebBrowser,4);
    			}
    			else{
    				//no icon, remove the previous mapfile
    		    	File f=new File(country+"."+city+"."+attributes0.get(selectedItem));
    		    	if(f.exists())
    		    		f.delete();
    			}
    		}
    	}
    	else if(requestCode==4){
    		if(resultCode!=RESULT_OK){
    			if(resultCode==RESULT_CANCELED){
					//cancelled
					//remove map and other stuffs
    		    	File f=new File("/sdcard/TransportMaps/"+country+"."+city+"."+attributes0.get(selectedItem));
    		    	if(f.exists())
    		    		f.delete();
    		    	f=new File("/sdcard/TransportMaps/"+country+"."+city+"."+attributes1.get(selectedItem));
    		    	if(f.exists())
    		    		f.delete();
    			}
    		}
    	}
    	else{
    		currentView.setVisibility(View.VISIBLE);
    	}
    }
    
    private static boolean isPlainFileName(String name){
        return name==null||(new File(name).getName().equals(name)&&name.indexOf('\\')<0);
    }

    @SuppressWarnings("null")
	private void inflateList(){
        new Thread(){public void run(){
            //filled here, then shown in place of the current lists on the UI thread
            final ArrayList<String> newItems=new ArrayList<String>();
            final ArrayList<String> newAttributes0=new ArrayList<String>();
            final ArrayList<String> newAttributes1=new ArrayList<String>();
            URLConnection conn;
            try{URL url=new URL(urlText);conn=url.openConnection();}
            catch(IOException e){
                Runnable mail=new Runnable(){public void run(){
                    infoText.setText("Network Connection Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(mail);
                return;
            }
        	//parse xml
            Document doc;
            try{DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
                DocumentBuilder db=dbf.newDocumentBuilder();
                doc=db.parse(conn.getInputStream());
            }
            catch(IOException e){
                Runnable mail=new Runnable(){public void run(){
                    infoText.setText("Network Connection Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(mail);
                return;
            } catch (ParserConfigurationException e) {
                Runnable mail=new Runnable(){public void run(){
                    infoText.setText("Internal Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(mail);
                return;
			} catch (SAXException e) {
                Runnable mail=new Runnable(){public void run(){
                    infoText.setText("Internal Error");
                    waitProgress.setVisibility(View.GONE);
                }};
                handle.post(mail);
                return;
			}
        	//get Nodes
            int nbNodes=doc.getElementsByTagName(searchTag).getLength();
            for(int i=0;i<nbNodes;i++){
                Node currentNode=doc.getElementsByTagName(searchTag).item(i);
                String nodeValue=currentNode.getFirstChild().getNodeValue();
                if(searchTag=="Map"){
                    Node mapFileName=currentNode.getAttributes().getNamedItem("file");
                    Node iconFileName=currentNode.getAttributes().getNamedItem("icon");
                    if((mapFileName!=null&&!isPlainFileName(mapFileName.getNodeValue()))
                        ||(iconFileName!=null&&!isPlainFileName(iconFileName.getNodeValue()))){
                        continue;
                    }
                    newItems.add(nodeValue.replace('_', ' '));
                    if(mapFileName!=null){newAttributes0.add(mapFileName.getNodeValue());}
                    else{newAttributes0.add(null);}
                    if(iconFileName!=null){newAttributes1.add(iconFileName.getNodeValue());}
                    else{newAttributes1.add(null);}
                }
                else{
                    if(!isPlainFileName(nodeValue)){
                        continue;
                    }
                    newItems.add(nodeValue.replace('_', ' '));
                }
            }
            strings=new ArrayAdapter<String>(context,R.layout.textlist,newItems);

            Runnable mail=new Runnable(){public void run(){
                items=newItems;
                attributes0=newAttributes0;
                attributes1=newAttributes1;
                listView.setAdapter(strings);
                infoText.setText(infoTextContent
                    +"\n If your map isn't in the list please visit http://downloads.example/ to upload it.");
                waitProgress.setVisibility(View.GONE);
            }};
            handle.post(mail);
        }}.start();
    }
			
    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> l, View v, int position, long id){
            if(city==null&&country==null){
                Intent countryIntent=new Intent(context,TransportMaps.class);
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
    	    	Intent mapWebBrowser=new Intent(context,DownloadDialog.class);
    	    	mapWebBrowser.putExtra("URL", "http://downloads.example/maps/"+country+"/"+city+"/"+attributes0.get(position));
    	    	mapWebBrowser.putExtra("File", country+"."+city+"."+attributes0.get(position));
    	    	selectedItem=position;
    			startActivityForResult(mapWebBrowser,3);
            }
        }
    };
}
