/*
 * Shows orders or refunds in a list fragment, with a side drawer for switching between the two
 * modes and choosing a date range, and an options menu for loading reference data, sending
 * documents, reports and settings. onCreate builds the fragment, drawer, header views and socket
 * listeners, then sets today's date range; the load itself happens when onResume calls selectMode.
 * Permissions are requested first, and only when all four are granted does
 * onRequestPermissionsResult connect the socket, register the client, show its id and start
 * location updates. Socket events toggle menu visibility, request unread messages and hand new
 * messages to an intent service. GPSTracker is started in onCreate and onResume and stopped in
 * onPause and onDestroy.
 */
package kz.quarador.manager.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kz.quarador.manager.BaseApp;
import kz.quarador.manager.ManagerIntentService;
import kz.quarador.manager.R;
import kz.quarador.manager.reports.ReportSales;
import kz.quarador.manager.tasks.DocumentSender;
import kz.quarador.manager.tasks.UpdateChecker;
import kz.quarador.manager.utils.AppSettings;
import kz.quarador.manager.utils.DatePickerFragment;
import kz.quarador.manager.utils.DocumentProcessor;
import kz.quarador.manager.utils.GPSTracker;
import kz.quarador.manager.utils.Prefs;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Главный класс приложения
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * On recreation this is replaced by the fragment the fragment manager restored; every filter
	 * or mode change ends with its restartLoader().
	 */
	private OrderListFragment listFragment;					// список заказов
	/**
	 * Drawer items whose titles show the current filter bounds; assigned in onCreate before
	 * setDefaultDates writes their titles.
	 */
	MenuItem dateFromItem;
	MenuItem dateToItem;
	TextView idView;										// идентификатор приложения
	TextView gpsStatusView;									// статус GPS
	TextView gpsCoordsView;									// координаты GPS
	TextView networkStatusView;								// статус провайдера позиций фионально рассчитанных сигналами сети моб. операторов
	TextView networkCoordsView;								// координаты провайдера позиций фионально рассчитанных сигналами сети моб. операторов
	private DrawerLayout drawerLayout;						// боковая панель фильтрации для заказов
	private Menu navMenu;
	private Menu optionsMenu;
	/**
	 * 0 means orders and 1 means refunds; saved to AppSettings in onPause and read back in
	 * onResume.
	 */
	private int mode;										// режим заказы/возвраты
	/**
	 * Taken from BaseApp in onCreate, where the listeners are attached; it is connected only after
	 * the permissions are granted or from the check-settings menu item, and disconnected in
	 * onDestroy.
	 */
	private Socket socket;							// сокет для связи с сервером
	/**
	 * Assigned later in onCreate than the tvId click listener that reads it, which is fine because
	 * clicks are handled only after onCreate returns.
	 */
	private Context appContext;								// контекст приложения

	/**
	 * Запрос доступа к информации об устройстве
	 */
	public void requestPermissions() {
		// The order of this array is the order of grantResults, which onRequestPermissionsResult
		// checks by index 0 to 3.
		String[] permissions = {
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// onRequestPermissionsResult acts only on this request code.
		int requestCode = 1;
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	/**
	 * Кнопка новый заказ/возврат
	 * @param view
	 */
	private void openNewDocument(View view) {
		Intent intent = new Intent(this, DocumentActivity.class);
		// -1 is passed as doc_id for a new document, and the type follows the list currently shown
		// (0 orders, 1 refunds).
		intent.putExtra("doc_id", -1);
		intent.putExtra("doc_type", listFragment.getDocType());
		// onActivityResult reloads the list whatever the request and result code, so the new
		// document shows up.
		startActivityForResult(intent, 2);
	}

	/**
	 * Обработчик событий боковой панели для фильтрации документов
	 * @param navigationView
	 */
	private void setupNavigationListener(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
			new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {
					// Returning true lets the navigation view show the item as selected.
					handleMenuItem(menuItem);
					return true;
				}
			}
		);
	}

	/**
	 * Обработчик сообщений от GPS
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateLocationViews(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				// The provider status is shown as its raw integer.
				gpsStatusView.setText("Status: " + status);
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				networkStatusView.setText("Status: " + status);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			onLocationProviderChanged();
		}

		@Override
		public void onProviderDisabled(String provider) {
			onLocationProviderChanged();
		}
	};

	/**
	 * Providers being switched on or off currently changes nothing on screen.
	 */
	private void onLocationProviderChanged() {
	}

	/**
	 * Вывод координат в поле соответствующего провайдера
	 * @param location
	 */
	private void updateLocationViews(Location location) {
		if (location == null) return;
		Log.d("GPS", formatLocation(location));
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// Only the GPS and network providers have views; fixes from any other provider are only
		// logged.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			gpsCoordsView.setText(formatLocation(location));
		} else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			networkCoordsView.setText(formatLocation(location));
		}
	}

	/**
	 * Преобразование координат в строку
	 * @param location
	 * @return
	 */
	private String formatLocation(Location location) {
		if (location == null) return "";
		// Coordinates are rounded to four decimals (43.238949 becomes 43.2389), and the same Date
		// argument is used twice: %tF gives year-month-day and %tT hours:minutes:seconds of the
		// fix time; the default locale decides the decimal separator.
		return String.format(
			"Coordinates: lat = %1$.4f, lon = %2$.4f, time = %3$tF %3$tT",
			location.getLatitude(), location.getLongitude(), new Date(
			location.getTime()));
	}

	/**
	 * Режим списка документов
	 * @param value - вид документа заказ(0)/возврат(1)
	 */
	private void selectMode( int value){
		// A value other than 0 or 1 is stored but changes neither the list nor the title; the
		// drawer is still closed.
		mode = value;
		switch (mode){
			case 0:{
				MenuItem item = navMenu.findItem(R.id.nav_orders);
				item.setChecked(true);
				setTitle(item.getTitle());
				listFragment.setDocType(0);
				// The reload picks up the new document type.
				listFragment.restartLoader();
				break;
			}
			case 1:{
				MenuItem item = navMenu.findItem(R.id.nav_refunds);
				item.setChecked(true);
				setTitle(item.getTitle());
				listFragment.setDocType(1);
				listFragment.restartLoader();
				break;
			}
		}
		// Runs in every case, including from onResume when the drawer is already closed.
		drawerLayout.closeDrawers();
	}

	/**
	 * Обработчик меню перехода в другие режимы и фильтрации выбором дат
	 * @param menuItem - пункт меню
	 */
	public void handleMenuItem(MenuItem menuItem){
		switch (menuItem.getItemId()){
			case R.id.nav_orders: {
				selectMode(0);
				break;
			}
			case R.id.nav_refunds: {
				selectMode(1);
				break;
			}
			case R.id.nav_tvDate1:{
				DatePickerFragment date = new DatePickerFragment();
				// The picker opens on the current start bound, and a chosen day becomes its local
				// midnight.
				date.setupWithDate(
					this,
					new Date(listFragment.getFilterFrom()),
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// monthOfYear is zero-based as the picker reports it, which is what
							// Calendar expects.
							Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);
							// The filter is set first, then the title is updated, then the list is
							// reloaded with the new bound.
							listFragment.setFilterFrom(calendar.getTimeInMillis());
							dateFromItem.setTitle(BaseApp.getDateFormat().format(calendar.getTime()));
							listFragment.restartLoader();
						}
					}
				).show(getSupportFragmentManager(), "date");
				break;
			}
			case R.id.nav_tvDate2:{
				DatePickerFragment date = new DatePickerFragment();
				// The picker opens on the current end bound.
				date.setupWithDate(
					this,
					new Date(listFragment.getFilterTo()),
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// The end bound is the last millisecond of the chosen day, so that whole
							// day is included.
							Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
							calendar.set(Calendar.HOUR_OF_DAY, 23);
							calendar.set(Calendar.MINUTE, 59);
							calendar.set(Calendar.SECOND, 59);
							calendar.set(Calendar.MILLISECOND, 999);
							listFragment.setFilterTo(calendar.getTimeInMillis());
							dateToItem.setTitle(BaseApp.getDateFormat().format(calendar.getTime()));
							listFragment.restartLoader();
						}
					}
				).show(getSupportFragmentManager(), "date");
				break;
			}
		}
	}

	/**
	 * Установка начальных значений дат в фильтре
	 */
	protected void setDefaultDates(){
		// Sets the filter and titles without reloading; the first load comes from selectMode in
		// onResume.
		long defaultTime;
		// The default filter covers the current local day, from midnight to 23:59:59.999.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		defaultTime = calendar.getTimeInMillis();
		listFragment.setFilterFrom(defaultTime);
		dateFromItem.setTitle(BaseApp.getDateFormat().format(calendar.getTime()));
		// The same calendar keeps the date and only moves the time to the last millisecond of the
		// day.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		defaultTime = calendar.getTimeInMillis();
		listFragment.setFilterTo(defaultTime);
		dateToItem.setTitle(BaseApp.getDateFormat().format(calendar.getTime()));
	}

	/**
	 * Скрыть / показать меню в зависимости от доступа программы к удаленной сети
	 */
	public void updateMenuVisibility(){
		// The flag is written by the socket "active" event.
		boolean active = AppSettings.isMenuAvailable();
		final int[] ids = {
				R.id.action_load_references,
				R.id.action_send_orders,
				R.id.action_report_sales};
		// optionsMenu is null until onCreateOptionsMenu runs, so earlier calls from onResume or
		// the socket are skipped; onCreateOptionsMenu calls this again after inflating.
		if (optionsMenu != null) {
			for (int id : ids) {
				optionsMenu.findItem(id).setVisible(active);
			}
		}
	}

	/**
	 * Окно ввода заказа или возврата
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any return from a child activity reloads the list.
		listFragment.restartLoader();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result arrives later through onRequestPermissionsResult, which relies on socket and
		// idView being set by the rest of onCreate.
		requestPermissions();
		setContentView(R.layout.main_activity);
		// A new instance is made on every create, but on recreation it is discarded below in
		// favour of the restored one.
		listFragment = OrderListFragment.newInstance();

		// On recreation the fragment manager restores the fragment it already holds, so the list
		// fragment is added only on first creation, and later the restored one is used.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container,
					listFragment).commit();
		} else {
			listFragment = (OrderListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

		// заголовок
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// кнопка создания нового документа
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(view -> {
			openNewDocument(view);
		});
		drawerLayout = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);
		navMenu = navigationView.getMenu();
		dateFromItem = navMenu.findItem(R.id.nav_tvDate1);
		dateToItem = navMenu.findItem(R.id.nav_tvDate2);
		View headerLayout = navigationView.getHeaderView(0); // 0-based index
		idView = headerLayout.findViewById(R.id.tvId);
		idView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) appContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the client id with an empty label.
				ClipData clip = ClipData.newPlainText("", BaseApp.getClientId());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getApplicationContext(), "Cкопировано в буфер обмена", Toast.LENGTH_LONG).show();
			}
		});
		gpsStatusView = headerLayout.findViewById(R.id.tvGpsStatus);
		gpsCoordsView = headerLayout.findViewById(R.id.tvGpsCoords);
		networkStatusView = headerLayout.findViewById(R.id.tvNetworkStatus);
		networkCoordsView = headerLayout.findViewById(R.id.tvNetworkCoords);
		TextView txtVersion = headerLayout.findViewById(R.id.tvVersion);
		txtVersion.setText(BaseApp.versionName);
		setupNavigationListener(navigationView);
		ActionBarDrawerToggle actionBarDrawerToggle =
				new ActionBarDrawerToggle(this,
						drawerLayout,
						toolbar,
						R.string.navigation_drawer_open,
						R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(actionBarDrawerToggle);
		// синхронизация с иконкой
		actionBarDrawerToggle.syncState();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt yields 0 when the extra is absent, so only a notification with id 112
			// triggers the update check.
			int notificationId = extras.getInt("notificationId");
			if (notificationId == 112)
				// Обновляем программу
				new UpdateChecker(this).checkForUpdate();
		}
		// проверка доступа к удаленной сети
		appContext = getApplicationContext();
		socket = BaseApp.getInstance().getSocket();
		socket.on( "active", new Emitter.Listener(){
			private void updateMenu(){
				updateMenuVisibility();
			}
			@Override
			public void call(Object... args) {
				// Each handler expects a JSONObject as the first argument.
				JSONObject data = (JSONObject) args[0];
				// The update date is recorded before parsing, so it changes even if "active" is
				// missing.
				AppSettings.setLastUpdateDate(new Date(System.currentTimeMillis()));
				try {
					// Socket callbacks run off the UI thread, so the menu change is posted with
					// runOnUiThread.
					AppSettings.setMenuEnabled((Boolean) data.get("active"));
					runOnUiThread(
							() -> {
								updateMenu();
							}
					);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		);
		// список не прочитанных сообщений
		socket.on( "messages", new Emitter.Listener(){

					@Override
					public void call(Object... args) {
						JSONObject data = (JSONObject) args[0];
						JSONArray arr;
						try {
							arr = data.getJSONArray("messages");
							// Each entry of the unread list is sent back as its own getMessage
							// request.
							for (int i=0; i < arr.length(); i++){
								JSONObject objInArray = arr.getJSONObject(i);
								socket.emit("getMessage", objInArray);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
		);
		// обработчик нового сообщения
		socket.on( "newMessage", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
				JSONObject data = (JSONObject) args[0];
				// The id, command and message are passed as strings; if any key is missing the
				// JSONException is printed and no service is started.
				Intent intent = new Intent(MainActivity.this, ManagerIntentService.class);
				try {
					startService(intent.putExtra("msg_id",
							data.get("id").toString())
							.putExtra("command", data.get("command").toString())
							.putExtra("message", data.get("message").toString())
					);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		);
		setDefaultDates();
		// Also started in onResume; starting an already running service does not create a second
		// one.
		startService(new Intent(this,	 GPSTracker.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		optionsMenu = menu;
		// Inflate first, then apply the visibility saved from the last "active" event.
		getMenuInflater().inflate(R.menu.main, menu);
		updateMenuVisibility();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is removed here because it was registered in onRequestPermissionsResult.
		socket.disconnect();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		stopService(new Intent(this, GPSTracker.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
			// Home falls through to the final return true without doing anything.
			case android.R.id.home: {
				break;
			}
			case R.id.action_report_sales: {
				startActivity(new Intent(this, ReportSales.class));
				break;
			}
			case R.id.action_settings: {
				startActivity(new Intent(this, Prefs.class));
				return true;
			}
			case R.id.action_settings_gps: {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				return true;
			}
			default: {
				// The remaining items need a connection; without one only a toast is shown, and an
				// unmatched id with a connection does nothing.
				if (BaseApp.getInstance().isConnected()) {
					if (item.getItemId() == R.id.action_load_references)
						(new LoadReferencesTask()).execute();
					else if (item.getItemId() == R.id.action_send_orders) {
						new DocumentSender(this, new DocumentSender.SendListener() {
							@Override
							public void onSendFinished() {
								// After sending, the list is reloaded so sent documents show their
								// new state.
								listFragment.restartLoader();
							}
						}).send();
					}
					else if (item.getItemId() == R.id.action_check_update) {
						new UpdateChecker(this).checkForUpdate();
					} else if (item.getItemId() == R.id.action_check_settings) {
						// Reconnects the socket and registers again, the same steps taken after
						// the permissions are granted.
						socket.connect();
						BaseApp.getInstance().register();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The mode is saved so onResume can reopen the same list.
		AppSettings.setCurrentTab(mode);
		stopService(new Intent(this, GPSTracker.class));
	}

	@Override
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with all four results is handled; a single denial ends the process,
		// and other codes go straight to super.
		if (requestCode == 1 && grantResults.length == 4) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& grantResults[1] == PackageManager.PERMISSION_GRANTED
				&& grantResults[2] == PackageManager.PERMISSION_GRANTED
				&& grantResults[3] == PackageManager.PERMISSION_GRANTED
				) {
				socket.connect();
				BaseApp.getInstance().register();
				idView.setText("ID: " + BaseApp.getClientId());
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Both providers report at most every 4000 ms with no minimum distance, and both
				// feed updateLocationViews.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, locationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, locationListener);
			}else {
				System.exit(0);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// последний выбранный пункт меню
		mode = AppSettings.getCurrentTab();
		selectMode(mode);
		updateMenuVisibility();
		startService(new Intent(this,	 GPSTracker.class));
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Загрузчик данных из центра
	 */
	private class LoadReferencesTask extends AsyncTask<Void, String, Void> {
		/**
		 * Each count is -1 for a connection error, 0 when nothing was loaded, or the number of
		 * records, as onPostExecute reads them.
		 */
		private ProgressDialog progressDialog;
		private int productCount;
		private int clientCount;
		private int historyCount;

		@Override
		protected Void doInBackground(Void... params) {
			// The three loads run one after another on the background thread, each announced with
			// publishProgress so the dialog names the current stage.
			DocumentProcessor documentProcessor = new DocumentProcessor();
			// загрузка номенклатуры
			publishProgress(getString(R.string.products));
			this.productCount =  documentProcessor.loadProducts();
			// загрузка контрагентов
			publishProgress(getString(R.string.clients));
			this.clientCount =  documentProcessor.loadClients();
			// загрузка истории продаж
			publishProgress(getString(R.string.history));
			this.historyCount =  documentProcessor.loadHistory();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// The dialog text is the processing message followed by the stage name.
			progressDialog.setMessage(getString(R.string.processing_base) + " " + values[0]);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog exists before the first
			// progress update.
			progressDialog = new ProgressDialog( MainActivity.this);
			progressDialog.setMessage(getString( R.string.processing_base));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Each count gets its own toast: for example 120 products, -1 clients and 0 history
			// give "loaded", a connection error and a history error; only products get a success
			// toast.
			if (this.productCount == -1) {
				Toast.makeText(MainActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
			}
			if (this.productCount == 0) {
				Toast.makeText(MainActivity.this, R.string.error_load_nomenklatura, Toast.LENGTH_SHORT).show();
			}
			if (this.productCount > 0) {
				Toast.makeText(MainActivity.this, R.string.loaded, Toast.LENGTH_SHORT).show();
			}
			if (this.clientCount == -1) {
				Toast.makeText(MainActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
			}
			if (this.clientCount == 0) {
				Toast.makeText(MainActivity.this, R.string.error_load_client, Toast.LENGTH_SHORT).show();
			}
			if (this.historyCount == -1) {
				Toast.makeText(MainActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
			}
			if (this.historyCount == 0) {
				Toast.makeText(MainActivity.this, R.string.error_load_history, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
