/*
 * Drives a home-screen widget that shows the programme on air and up to two that follow. The
 * provider starts UpdateService on each update. The service works out the guide day in Rome time
 * shifted six hours back and draws from the local database when that day is stored. When the day
 * is not stored it shows an error layout if offline, and otherwise fetches the day's JSON array
 * through Argonaut, storing the rows in one callback and drawing in another. setGuide also arms an
 * alarm that restarts the service when the programme changes, and disabling the last widget
 * deletes the database.
 */
package com.torritro.torritro.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.torritro.torritro.Argonaut;
import com.torritro.torritro.Debug;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetGuideProvider extends AppWidgetProvider {
  
  @Override
  public void onEnabled(Context context){
	  super.onEnabled(context);
	  
	  // Opening the helper once makes SQLiteOpenHelper create the file and run onCreate, so
	  // DBExists turns true for the service.
	  WidgetDbHelper dbh = WidgetDbHelper.getInstance(context);
	  dbh.open();
	  Debug.i("Creating widget DB");
	  dbh.close();	  
  }
 
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	  	   	  
	  Debug.i("Widget update");
	  
	  // The work is handed to the service instead of running in the broadcast callback;
	  // appWidgetIds go unused, because every instance gets the same views.
	  Intent i = new Intent(context, UpdateService.class);
	  context.startService(i);
	  
	  Debug.i("Widget update 2");
	  
  }
  
  @Override
  public void onDisabled(Context context) {
      super.onDisabled(context);
      
      // Removing the file is what stops later service runs: DBExists fails, and the service
      // cancels its pending alarm if it holds one.
      context.deleteDatabase(context.getPackageName() +  "_widget_db");

  }
 
  public static class UpdateService extends Service {
 
	/**
	 * Intent that restarts this service. setGuide or getErrorWidget creates it once and then
	 * reuses it, both as the alarm target and as the tap action of the error layout.
	 */
	private PendingIntent updateService = null;
	
    @Override
    public void onStart(Intent intent, int startId) {
    	
    	Debug.i("Starting Widget update service");
      
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      
      if(false == WidgetDbHelper.DBExists(this)){
    	  
    	  Debug.i("Widget DB not found");
        
    	  if(updateService != null){
    		  AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    		  am.cancel(updateService);
    	  }    	  

    	  return;
      }
      
      // Shift six hours back so the guide day runs into the early morning
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
      // For instance, 02:30 Rome time becomes 20:30 of the previous day, so that earlier day's
      // guide is the one looked up.
      cal.add(Calendar.HOUR, -6);
      
      WidgetDbHelper dbh = WidgetDbHelper.getInstance(this);
      dbh.open();
      
      // Builds the day key as yyyy-MM-dd, adding one to the month and padding with zeros, to match
      // the date column; month index 2 and day 5 give "-03-05".
      if(dbh.hasDay(cal.get(Calendar.YEAR) + "-" + 
    		  String.format("%02d", (cal.get(Calendar.MONTH) + 1)  ) + "-" + 
    		  String.format("%02d", cal.get(Calendar.DAY_OF_MONTH) ))==true){
    	  
    	  Debug.i("Widget day found");
    	  
    	  // setGuide reopens and closes the database itself, so this branch can return right after
    	  // pushing the views.
    	  RemoteViews  views = setGuide(cal.get(Calendar.YEAR) + "-" + 
                  String.format("%02d", (cal.get(Calendar.MONTH) + 1)  ) + "-" + 
                  String.format("%02d", cal.get(Calendar.DAY_OF_MONTH) ));
    	  
          ComponentName thisWidget = new ComponentName(this, WidgetGuideProvider.class);
          appWidgetManager.updateAppWidget(thisWidget, views);
          return;
      }else {
    	  dbh.close();
      }
      
      if(!Utils.isOnline(this)){
          ComponentName thisWidget = new ComponentName(this, WidgetGuideProvider.class);
          appWidgetManager.updateAppWidget(thisWidget, getErrorWidget(R.string.widget_guide_noconn));
          
          Debug.i("Widget service not online");
    	  return;
      }

      
      
      // The callback captures cal, so storing and drawing use the day computed at the start of
      // this run.
      Argonaut argonaut = new Argonaut(new Argonaut.ArgonautCallback(){

		@Override public void receivedJSONObject(JSONObject response, boolean async) {
			//nothing
			
		}

		@Override
		public void receivedJSONArray(JSONArray response, boolean async) {
			// The non-async reply only redraws from what is already stored, while the async reply
			// replaces the stored guide with the fetched array.
			if(!async){
				try{
					RemoteViews  views = setGuide(cal.get(Calendar.YEAR) + "-" + 
	                        String.format("%02d", (cal.get(Calendar.MONTH) + 1)  ) + "-" + 
	                        String.format("%02d", cal.get(Calendar.DAY_OF_MONTH) ));
						          
				    ComponentName thisWidget = new ComponentName(UpdateService.this, WidgetGuideProvider.class);
				    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
				    
				    appWidgetManager.updateAppWidget(thisWidget, views);
				          
				}catch(Exception e){
					e.printStackTrace();
				}
				
			} else {
				WidgetDbHelper dbh = WidgetDbHelper.getInstance(UpdateService.this);
				try{
					dbh.openWrite();
					// Empties the table first, so the database only ever holds the most recently
					// fetched day.
					dbh.resetGuide();
					JSONObject jo;
					for (int i = 0; i < response.length(); i++ ){
						jo = response.getJSONObject(i);
						// Entries without an "id" are ignored; each stored row takes the locally
						// computed day key, not a date from the response.
						if(jo.has("id")){
							  
							  String flippedDate = cal.get(Calendar.YEAR) + "-" + 
				                        String.format("%02d", (cal.get(Calendar.MONTH) + 1)  ) + "-" + 
				                        String.format("%02d", cal.get(Calendar.DAY_OF_MONTH) );
							  
							  // An entry missing a field is skipped, like one without an "id".
							  try{
							  // image stores the "src" of the nested image object, or an empty
							  // string when the entry has no image.
							  dbh.addGuideValue(flippedDate, 
									            jo.getString("start"), 
									            jo.getString("end"), 
									            jo.getString("title"), 
									            jo.getString("subtitle"), 
									            jo.has("image") ? jo.getJSONObject("image").getString("src") : "");  
							  }catch(Exception e){
								  e.printStackTrace();
							  }
							  
						}
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					dbh.close();	
				}
			}	
		}

		@Override
		public void receivedException(Exception e) {
			//nothing
			
		}

		@Override
		public void finished(int status) {
			//nothing
			
		}}, 10000);
      
      Debug.i("Starting Argonaut for WIdget");
      // The server expects d-M-yyyy without padding, unlike the local yyyy-MM-dd key; day 5 of
      // month index 2 gives "5-3-" followed by the year.
      argonaut.getJSONArray("http://www.tvguide.example/mobile/tvguide/get", Arrays.asList(
				new BasicNameValuePair("date", cal.get(Calendar.DAY_OF_MONTH) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.YEAR) )));
	  
	       
    }
 
	
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }
    
    /**
     * Builds the guide layout from the given day's rows that have not ended yet. Row 0 fills the
     * live title, and rows 1 and 2, when present, each add a title and an HH:mm start time. An
     * empty list makes a.get(0) throw, which swaps in the error layout; the result then gets a tap
     * intent that opens MainActivity with fromGuideWidget set.
     */
    final RemoteViews setGuide(String calShiftIta){
    	
    	Debug.i("Setting guide");
    	
    	RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_guide);
		// cal2 uses the device's default zone, so the displayed start times follow the phone's
		// zone even though stored values are instants computed from Rome time.
		Calendar cal2 = Calendar.getInstance();
		Calendar calNowIta = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
		
		if(updateService == null){
	    	// Program the next update
	        updateService = PendingIntent.getService(this, 0, new Intent(this, UpdateService.class),PendingIntent.FLAG_CANCEL_CURRENT);			  
		}
		
		try{
			WidgetDbHelper dbh = WidgetDbHelper.getInstance(this);
			dbh.open();
			// The Rome zone does not change the millisecond value, which is the current instant,
			// so rows ending after now remain.
			ArrayList<String[]> a = dbh.getGuide(calShiftIta, calNowIta.getTimeInMillis() );  
			dbh.close();  
			
			views.setTextViewText(R.id.widget_guide_text_live_title, 
		 	  a.get(0)[4]);

		   if(a.size() > 1){
		      views.setTextViewText(R.id.widget_guide_text_title_2, a.get(1)[4]);
		      
		      // Column 2 holds the start time in epoch milliseconds, stored as text by the query.
		      cal2.setTimeInMillis(Long.valueOf(a.get(1)[2]));
		      views.setTextViewText(R.id.widget_guide_text_time_2, 
				 	  String.format("%02d", cal2.get(Calendar.HOUR_OF_DAY)) + ":" + 
				 	  String.format("%02d", cal2.get(Calendar.MINUTE)));
		   }
		   
		   if(a.size() > 2){
		      views.setTextViewText(R.id.widget_guide_text_title_3, a.get(2)[4]);
		      
		      cal2.setTimeInMillis(Long.valueOf(a.get(2)[2]));
		      views.setTextViewText(R.id.widget_guide_text_time_3,
				 	  String.format("%02d", cal2.get(Calendar.HOUR_OF_DAY)) + ":" + 
				 	  String.format("%02d", cal2.get(Calendar.MINUTE)));
		   }
		   
		   //set update service timer
		   AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		   // The next refresh is set for the start of the second row, so the widget redraws when
		   // the next programme begins; with only the programme on air left, for its end.
		   am.set(AlarmManager.RTC, Long.valueOf(a.size() > 1 ? a.get(1)[2] : a.get(0)[3]), updateService);  
		   
		}catch(Exception e){
			e.printStackTrace();
			views = getErrorWidget(R.string.widget_guide_error);	
		}
		
        // Register an onClickListener
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fromGuideWidget", true);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_guide_main, pendingIntent);   
        
        return views;
        
    }
    
    /**
     * Shows a message from a string resource; tapping it fires updateService, which reruns the
     * whole update as a retry.
     */
    private RemoteViews getErrorWidget(int error) {
    	
    	RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_guide_default);
    	
    	if(updateService == null){
	    	// Program the next update
	        updateService = PendingIntent.getService(this, 0, new Intent(this, UpdateService.class),PendingIntent.FLAG_CANCEL_CURRENT);			  
		}
    	
		views.setTextViewText(R.id.widget_default_text, getResources().getString(error));
	    views.setOnClickPendingIntent(R.id.widget_default_text, updateService);
		return views;
	}
    
  } 
}
