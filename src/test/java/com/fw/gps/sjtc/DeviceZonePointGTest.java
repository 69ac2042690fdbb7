/*
 * Tests DeviceZonePointG under Robolectric. Private fields such as mMap and markerCar are read by
 * reflection. The phone's position is fed in through the shadow LocationManager, and the device's
 * position comes from the server rule. The checks cover the camera, the car marker, the ring's
 * pixel size, the radius controls, the saved result and the location button's modes.
 */
package com.fw.gps.sjtc;

import static com.fw.gps.sjtc.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.model.RingView;
import com.fw.gps.sjtc.activity.DeviceZonePointG;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceZonePointGTest {
	@Rule
	public StandInServer server = new StandInServer();

	private DeviceZonePointG screen;

	private static Object get(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so inherited fields are not
		// found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private LatLng target() throws Exception {
		return ((GoogleMap) get(screen, "mMap")).getCameraPosition().target;
	}

	private void open(Intent intent) throws Exception {
		screen = Robolectric.buildActivity(DeviceZonePointG.class, intent).setup().get();
		// markerCar is set only once the device's position has arrived off the test thread, hence
		// the polling.
		waitUntil(() -> get(screen, "markerCar") != null);
	}

	private void phoneAt(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Simulated fixes reach the listeners through the main looper, hence the idle.
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int clickLocation() throws Exception {
		View button = screen.findViewById(R.id.button_location);
		button.performClick();
		// Returns the drawable resource that the button's background was created from, which shows
		// the current mode.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Before
	public void selectDevice() {
		AppData appData = AppData.GetInstance(RuntimeEnvironment.getApplication());
		appData.setSelectedDevice(71001);
		appData.setSelectedDeviceName("Car 71");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void opensOnTheGivenPointPlacesTheMarkerResizesTheRingAndSaves() throws Exception {
		// The extras are strings, yet the saved result carries lat and lng as doubles and radius
		// as an int.
		open(new Intent(RuntimeEnvironment.getApplication(), DeviceZonePointG.class)
				.putExtra("lat", "22.5").putExtra("lng", "114.0").putExtra("radius", "500"));
		assertEquals(22.5, target().latitude, 1e-9);
		assertEquals(13, ((GoogleMap) get(screen, "mMap")).getCameraPosition().zoom, 0);
		LatLng car = (LatLng) get(get(screen, "markerCar"), "position");
		// The car marker sits at the device's reported position, not at the zone point.
		assertEquals(22.5431, car.latitude, 1e-9);
		assertEquals(114.0579, car.longitude, 1e-9);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekBar_Radius);
		// Progress p means 100 × p + 100 m: 4 is 500 m here, and 1 is 200 m below.
		assertEquals(4, seekBar.getProgress());
		// 320 px at zoom 13 and latitude 22.5 cover 320 * 17.66 m, so the ring opens at 500 m, 28 px
		ViewGroup map = (ViewGroup) screen.findViewById(R.id.relativeLayout_map);
		RingView ring = (RingView) map.getChildAt(map.getChildCount() - 1);
		assertEquals(500 / 17.66, ring.radius, 0.5);
		// The ring is laid out as a square twice its truncated radius.
		assertEquals((int) ring.radius * 2, ring.getWidth());

		screen.findViewById(R.id.button_increase).performClick();
		assertEquals("Radius 600 m", ((TextView) screen.findViewById(R.id.textView_radius)).getText().toString());
		assertEquals(600 / 17.66, ring.radius, 0.5);
		// The new size is applied only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((int) ring.radius * 2, ring.getWidth());
		// The ring stays horizontally centred in the map, within 1 px.
		assertEquals(map.getWidth() / 2, ring.getLeft() + ring.getWidth() / 2, 1);
		screen.findViewById(R.id.button_reduce).performClick();
		// Two steps down from 600 m give 400 m. setProgress(1) then sets 200 m, and 200 / 17.66 ≈
		// 11.3 px, about 34 / 3.
		screen.findViewById(R.id.button_reduce).performClick();
		seekBar.setProgress(1);
		assertEquals("Radius 200 m", ((TextView) screen.findViewById(R.id.textView_radius)).getText().toString());
		assertEquals(34.0 / 3, ring.radius, 0.5);

		screen.findViewById(R.id.button_save).performClick();
		// Save returns result code 1; back, below, returns 0 and finishes.
		assertEquals(1, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(22.5, result.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(114.0, result.getDoubleExtra("lng", 0), 1e-9);
		assertEquals(200, result.getIntExtra("radius", 0));
		screen.findViewById(R.id.button_back).performClick();
		assertEquals(0, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutAPointItFramesThePhoneAndTheDeviceAndTheButtonCyclesTheModes() throws Exception {
		// Without a point, the camera starts on the car, then frames the phone and the car
		// together once a fix arrives.
		open(new Intent(RuntimeEnvironment.getApplication(), DeviceZonePointG.class));
		assertEquals(22.5431, target().latitude, 1e-6);
		phoneAt(22.50, 114.00);
		assertTrue(target().latitude > 22.50 && target().latitude < 22.5431);
		assertTrue(target().longitude > 114.00 && target().longitude < 114.0579);

		// The button cycles through person, car and normal. Person follows later fixes, car
		// centres on the device, and normal frames both again.
		assertEquals(R.drawable.location_person, clickLocation());
		assertEquals(22.50, target().latitude, 1e-9);
		phoneAt(22.51, 114.01);
		assertEquals(22.51, target().latitude, 1e-9);
		assertEquals(R.drawable.location_car, clickLocation());
		assertEquals(22.5431, target().latitude, 1e-9);
		assertEquals(R.drawable.location_normal, clickLocation());
		assertTrue(target().latitude > 22.51 && target().latitude < 22.5431);
	}

	@Test
	public void theLocationButtonCyclesBeforeThePhoneOrTheDeviceHasAPoint() throws Exception {
		// With the server down the device has no position, so the cycle skips the car mode, and
		// open's wait would never end.
		server.stop();
		screen = Robolectric.buildActivity(DeviceZonePointG.class,
				new Intent(RuntimeEnvironment.getApplication(), DeviceZonePointG.class)).setup().get();
		assertEquals(R.drawable.location_person, clickLocation());
		assertEquals(R.drawable.location_normal, clickLocation());
	}

	@Test
	public void iconsFollowTheCourseOctantAndTheStatus() {
		// 22 and 23 fall on either side of the first octant boundary at 22.5°.
		assertEquals(R.drawable.car_moving_0, CaseData.returnIconInt(22, 1));
		assertEquals(R.drawable.car_moving_1, CaseData.returnIconInt(23, 1));
		assertEquals(R.drawable.car_stopped_4, CaseData.returnIconInt(200, 2));
		assertEquals(R.drawable.car_offline_7, CaseData.returnIconInt(337, 3));
		assertEquals(R.drawable.car_offline_0, CaseData.returnIconInt(359, 0));
	}
}
