/*
 * Screen for picking a circular zone on a Google map. A fixed ring drawn at the screen centre
 * marks the circle, so the zone centre is wherever the camera points, and the seek bar sets the
 * radius in 100 m steps. At start it can read a centre and radius passed in, and it asks the
 * server for the selected device's last position and shows it as a marker. A location button
 * switches between free panning and following the phone or the device. Save returns the camera
 * target and the radius to the caller.
 */
package com.fw.gps.sjtc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.model.RingView;
import com.fw.gps.sjtc.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePointG extends FragmentActivity implements WebServiceListener,OnMyLocationChangeListener,
			OnCameraChangeListener
{
	private GoogleMap mMap;
	/**
	 * Last zoom level used to size the ring, so camera changes that keep the zoom skip the resize.
	 */
	private float zoom;
	/**
	 * Shared by onResume and refreshhandler: whichever positions the camera first clears it, so a
	 * passed-in centre is not overridden later by showAll.
	 */
	private boolean isFirst=true;
	private TextView textView_Radius;
	private double lat;
	private double lng;
	private SeekBar seekBar_Radius;
	private Button button_back;
	private Button button_save;
	private RelativeLayout relativeLayout_map;
	private RingView ringView;
	private LatLng location_person;
	private LatLng location_car;
	/**
	 * Camera mode: 0 lets the user pan freely, 1 locks the camera on the phone's position and 2
	 * locks it on the device's position.
	 */
	private int location_type=0;
	Button button_location;
	/**
	 * Stays null until the server returns state 0, and mode 2 can only be entered once it is set.
	 */
	private Location location;
	private Marker markerCar;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent=getIntent();
		// The extras are strings, and empty or missing values leave lat and lng at 0, which later
		// code treats as "no centre given".
		if(intent.getStringExtra("lat")!=null&&intent.getStringExtra("lat").length()>0)
		    lat=Double.parseDouble(intent.getStringExtra("lat"));
		if(intent.getStringExtra("lng")!=null&&intent.getStringExtra("lng").length()>0)
		    lng=Double.parseDouble(intent.getStringExtra("lng"));
		setContentView(R.layout.devicezonepointg);

		textView_Radius=(TextView)findViewById(R.id.textView_radius);
		seekBar_Radius=(SeekBar)findViewById(R.id.seekBar_Radius);
		// Maps a radius in metres to progress with radius/100 - 1. For example "500" gives
		// progress 4, and Save turns 4 back into (4+1)*100 = 500.
		if(intent.getStringExtra("radius")!=null&&intent.getStringExtra("radius").length()>0)
			seekBar_Radius.setProgress((int)(Double.parseDouble(intent.getStringExtra("radius"))/100-1));
	  
		button_back=(Button)findViewById(R.id.button_back);
		button_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Result code 0 tells the caller nothing was chosen, while Save uses 1.
				setResult(0);
				finish();
			}
		});
		
		button_save=(Button)findViewById(R.id.button_save);
		button_save.setBackgroundDrawable(getResources().getDrawable(R.drawable.save));
		button_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				// The ring sits at the screen centre, so the camera target is the zone centre that
				// is returned.
				intent.putExtra("lat", mMap.getCameraPosition().target.latitude);
				intent.putExtra("lng", mMap.getCameraPosition().target.longitude);
				intent.putExtra("radius", (seekBar_Radius.getProgress()+1)*100);
				setResult(1,intent);
				finish();
			}
		});	
		
		ringView=new RingView(DeviceZonePointG.this);
		
		findViewById(R.id.button_increase).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Bounds checks keep the +/- buttons within the seek bar range. setRadius runs
				// here and again from the seek bar listener.
				if(seekBar_Radius.getProgress()<seekBar_Radius.getMax())
				{
					seekBar_Radius.setProgress(seekBar_Radius.getProgress()+1);
					setRadius();
				}
			}
		});
		
		findViewById(R.id.button_reduce).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(seekBar_Radius.getProgress()>0)
				{
					seekBar_Radius.setProgress(seekBar_Radius.getProgress()-1);
					setRadius();
				}			
			}
		});
		
		
		relativeLayout_map=(RelativeLayout)findViewById(R.id.relativeLayout_map);
		// Centring the ring in the map container makes it surround the camera target, and
		// setRadius later sets its size and margins.
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		relativeLayout_map.addView(ringView, layoutParams);
		
		button_location=(Button)findViewById(R.id.button_location);
		button_location.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each press moves to the next mode: 0 to 1, 1 to 2 when a device position exists
				// (otherwise back to 0), and 2 to 0. Scrolling is disabled while following so the
				// camera stays locked.
				if(location_type==0)
				{
					location_type=1;
					button_location.setBackgroundResource(R.drawable.location_person);
					mMap.getUiSettings().setScrollGesturesEnabled(false);
					if(location_person!=null)
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
				}
				else if(location_type==1)
				{
					if(location!=null)
					{
						location_type=2;
						if(location_car!=null)
							mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
						mMap.getUiSettings().setScrollGesturesEnabled(false);
						button_location.setBackgroundResource(R.drawable.location_car);	
					}
					else {
						location_type=0;
						button_location.setBackgroundResource(R.drawable.location_normal);
						mMap.getUiSettings().setScrollGesturesEnabled(true);
						showAll();
					}
				}
				else {
					location_type=0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					mMap.getUiSettings().setScrollGesturesEnabled(true);
					showAll();
				}		
			}
		});
		
		seekBar_Radius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setRadius();
			}
		}); 
		
		// Fetched once per creation, and the reply arrives through onWebServiceReceive.
		GetData();
	}
	
	/**
	 * getMap can return null before the map is ready, so onResume calls this each time until a map
	 * is obtained.
	 */
	private void setUpMapIfNeeded()
	{
		// 检查我们是否已经获得了该地图。
		if (mMap == null)
		{
			// 尝试获取该SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// 检查是否已经成功获得该地图。
			if (mMap != null)
			{
				setUpMap();
			}
		}
	}
	
	private void setUpMap()
	{
		// Both listeners drive the ring and follow modes: camera changes resize or re-lock the
		// view, and location changes update the phone's position.
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	private void showAll()
	{
		// LatLngBounds.Builder.build throws when nothing was included, so with neither point set
		// the camera stays where it is. The 50 is padding in pixels.
		if(location_person==null&&location_car==null)
			return;
		LatLngBounds.Builder boundsBuilder=new LatLngBounds.Builder();
		if(location_person!=null)
			boundsBuilder.include(location_person);
		if(location_car!=null)
			boundsBuilder.include(location_car);
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));	
	}
	
	/**
	 * Works out how many screen pixels the chosen radius covers at the current zoom and sizes the
	 * ring to twice that, centred in the map container.
	 */
	private void setRadius()
	{
		zoom=mMap.getCameraPosition().zoom;
		int radius=(seekBar_Radius.getProgress()+1)*100;//米
		textView_Radius.setText(getResources().getString(R.string.radius)+" "+radius+" m");
		
		// Converts two screen points a layout width apart into map coordinates so their ground
		// distance in metres can be measured.
		LatLng left_center=mMap.getProjection().fromScreenLocation(new Point(0,0));
		LatLng right_center=mMap.getProjection().fromScreenLocation(new Point(0,relativeLayout_map.getWidth()));
	    
		// DistanceUtil takes GeoPoints in microdegrees, so degrees are multiplied by one million
		// and truncated.
		GeoPoint left=new GeoPoint((int)(left_center.latitude*1E6),(int)(left_center.longitude*1E6));
		GeoPoint right=new GeoPoint((int)(right_center.latitude*1E6),(int)(right_center.longitude*1E6));
	    
        double distance=DistanceUtil.getDistance(left, right);
        
        // Pixels for the radius = radius / metres across * pixels across. For example, with a
        // width of 1000 px spanning 2000 m, a 500 m radius gives 250 px, a 500 px ring and 250 px
        // side margins.
        distance=radius/distance*relativeLayout_map.getWidth();
        ringView.radius=distance;
        Log.i("radius", String.valueOf(distance));
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)ringView.getLayoutParams();
        layoutParams.width=(int)distance*2;
        layoutParams.height=(int)distance*2;
        layoutParams.setMargins((relativeLayout_map.getWidth()-layoutParams.width)/2, (relativeLayout_map.getHeight()-layoutParams.height)/2,
        		(relativeLayout_map.getWidth()-layoutParams.width)/2, (relativeLayout_map.getHeight()-layoutParams.height)/2);
	}
	
	private void GetData()
	{
		// The activity registers itself as listener, so the server reply comes back to
		// onWebServiceReceive.
		WebService webService=new WebService(this,0,true,"GetTracking");
		HashMap<String, Object> params=new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZone", AppData.GetInstance(this).getTimeZone());
		params.put("MapType", "Google");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGetReturnByThread(params);
	}
	
	@Override
	protected void onPause()
	{
		// Turning off the my-location layer while paused stops location updates; onResume turns it
		// on again.
		mMap.setMyLocationEnabled(false);
		super.onPause();	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		setUpMapIfNeeded();
		mMap.setMyLocationEnabled(true);
		// Sizes the ring for the current zoom as soon as the map is available.
		setRadius();
		// Only the first resume with a non-zero centre recentres at zoom 13, so later resumes keep
		// where the user panned.
		if(isFirst&&lat!=0&&lng!=0)
		{
			isFirst=false;
			LatLng point=new LatLng(lat, lng);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13));
		}
	}
	
	@Override
	public void onWebServiceReceive(String method,int id,String result)
	{
	    try	
	    {
	        	
			JSONObject jsonObject=new JSONObject(result);
			int state=jsonObject.getInt("state");
			// Only state 0 counts as a valid position, and anything else is ignored without
			// changing the marker.
			if(state==0)
			{
				location=new Location();
				location.deviceid=AppData.GetInstance(this).getSelectedDevice();
				location.name=AppData.GetInstance(this).getSelectedDeviceName();
				location.time=jsonObject.getString("positionTime");
				location.lng=Double.parseDouble(jsonObject.getString("lng"));
				location.lat=Double.parseDouble(jsonObject.getString("lat"));
				location.course=jsonObject.getString("course");
				location.speed=Double.parseDouble(jsonObject.getString("speed"));
				location.isStop=jsonObject.getInt("isStop")==1;
				location.strStatus="";
				
				// Status is either a plain integer or "number-text". For example "3-abc" gives
				// intStatus 3 and strStatus "abc", and a text part that is missing leaves
				// strStatus empty.
				if(jsonObject.getString("status").indexOf("-")>=0)
				{
					String[] temps=jsonObject.getString("status").split("-");
					location.intStatus=Integer.parseInt(temps[0]);
					if(temps.length>1)
						location.strStatus=temps[1];
				}
				else {
					location.intStatus=jsonObject.getInt("status");
				}
				// Map and view work is done in refreshhandler on the thread that owns the handler,
				// not inside this callback.
				refreshhandler.sendEmptyMessage(0);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Created with the activity on its thread, so marker and camera changes run there. Any
	 * failure, such as a course that is not numeric, is printed and leaves the marker as it was.
	 */
	private Handler refreshhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				location_car=new LatLng(location.lat, location.lng);
				// The icon depends on the course and the numeric status.
				Drawable drawable=getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
				View view=getLayoutInflater().inflate(R.layout.map_item, null);
				TextView textView=(TextView)view.findViewById(R.id.textView_map_item);
				ImageView imageView=(ImageView)view.findViewById(R.id.imageView_map_item);
				imageView.setImageDrawable(drawable);
				textView.setText(location.name);
				Bitmap myBitmap=convertViewToBitmap(view);
				if(markerCar!=null)
				{
					markerCar.setPosition(location_car);
					markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(myBitmap));
				}
				else {
					// The first response creates the marker and later ones move it and swap its
					// icon. The x anchor is half the icon width over the full bitmap width, so the
					// icon's centre marks the point. For example, a 40 px icon in a 200 px bitmap
					// gives 0.1.
					markerCar=mMap.addMarker(new MarkerOptions()
			        .position(location_car)
			        .icon(BitmapDescriptorFactory.fromBitmap(myBitmap))
			        .anchor((float)drawable.getIntrinsicWidth()/2/myBitmap.getWidth(), 0.5f)
			        .infoWindowAnchor((float)drawable.getIntrinsicWidth()/2/myBitmap.getWidth(), 0f));	
				}
				// When no centre was passed in, the first device position frames the phone and the
				// device together.
				if(isFirst)
				{
					isFirst=false;
					showAll();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
		   }
		}		
	};
	
	public static Bitmap convertViewToBitmap(View view){
		// An unspecified measure lets the inflated view take its natural size before it is laid
		// out and rendered into its drawing cache.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));	            
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());              
		view.buildDrawingCache();              
		return view.getDrawingCache();
		}
	
	@Override
	public void onCameraChange(CameraPosition position) {
		// A zoom change alters metres per pixel, so the ring must be resized.
		if(position.zoom!=zoom)
		{
			zoom=position.zoom;
			setRadius();
		}
		// In follow modes, any camera move away from the followed point is snapped back to it,
		// which keeps the lock even after gestures such as zooming.
		if(location_type==1&&location_person!=null)
		{
			if(position.target.latitude!=location_person.latitude||
					position.target.longitude!=location_person.longitude)
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
		else if(location_type==2&&location_car!=null)
		{
			if(position.target.latitude!=location_car.latitude||
					position.target.longitude!=location_car.longitude)
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
		}
	}


	@Override
	public void onMyLocationChange(android.location.Location location) {
		// On the first phone fix with no centre passed in, the phone position is recorded and the
		// view is framed around the known points.
		if(location_person==null&&(lat==0||lng==0))
		{
			location_person=new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		// The phone position is updated on every fix so that following and showAll use the latest
		// one.
		location_person=new LatLng(location.getLatitude(), location.getLongitude());
		if(location_type==1)
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
	}
}
