/*
 * Settings screen for the wallpaper, built from a preferences XML plus a button layout, which also
 * shows ads through the Google Mobile Ads library. Each time it opens, it shows or preloads the
 * interstitial held in Preview's static fields, and it adds a banner that retries failed loads
 * with a growing pause. When autoPublicidad is set, it also shows store and share buttons.
 * Choosing a photo starts the gallery picker, and the chosen file path is saved to the private
 * file "pathcf1". That path and a selection state are also published in public static fields.
 */
package prinelix.livewallpaper9free;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{		
	/**
	 * Set at the end of onDestroy and checked by the banner retry before it reloads, so a delayed
	 * retry never loads into a destroyed AdView.
	 */
	volatile boolean haTerminado=false;
	private static final int REQUEST_SELECT_PHOTO = 1;
	 public static final int ESTADO_SELECCION_FOTO_NADA=0;
	 public static final int ESTADO_SELECCION_FOTO_ESPERANDO=1;
	 public static final int ESTADO_SELECCION_FOTO_EXITO=2;
	 public static final int ESTADO_SELECCION_FOTO_FALLO=3;
	/**
	 * Moves from NADA to ESPERANDO when the picker opens, then to EXITO or FALLO in
	 * onActivityResult.
	 */
	public static int estadoSeleccionFoto=ESTADO_SELECCION_FOTO_NADA;
	public  static String filePathSeleccionFoto1 = "";		//path de la imagen seleccionada
	public static boolean autoPublicidad = true;
	public static boolean esDemo = true;

	private boolean servicioAdmobDisponible(){
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
			ConnectionResult.SUCCESS;
	}
	private AdRequest.Builder adRequestBuilder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The counter counts screen openings: when the ad is not ready, a load is requested only
		// on even counts, so with counts 3 and 4 only the fourth opening asks for one, to be shown
		// on a later opening.
		Preview.contadorInterstitial++;
		if(Preview.mInterstitialAd!=null){
			if(Preview.mInterstitialAd.isLoaded()){
				Preview.mInterstitialAd.show();
			}
			else{
				if((Preview.contadorInterstitial%2)==0){     //se pide ahora y se mostrara en la siguiente apertura
					if(servicioAdmobDisponible())Preview.mInterstitialAd.loadAd(Preview.adRequestBuilder.build());
				}
			}
		}else{
			if(servicioAdmobDisponible())Preview.creaInterstitial(this);
		}
		
		getPreferenceManager().setSharedPreferencesName(LiveWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.livewallpaper_settings);
		 // PreferenceActivity needs this layout to contain a ListView with id android.R.id.list
		 // for the preferences loaded above to appear.
		 super.setContentView(R.layout.botones);

		 SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		 // Paired with the unregister in onDestroy; without that, the preferences would keep a
		 // reference to this activity.
		 preferences.registerOnSharedPreferenceChangeListener(this);
		
		ImageButton botonDemo2=findViewById(R.id.botondemo2);
		// The buttons start hidden and appear only when autoPublicidad is true, so a false flag
		// leaves no promotional controls.
		botonDemo2.setVisibility(View.GONE);   //por defecto oculto
		if(autoPublicidad) {
			botonDemo2.setVisibility(View.VISIBLE);
			botonDemo2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					String nombreapp="Sample Publisher";
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://search?q=pub:"+nombreapp));
					try{ startActivity(goToMarket); }catch(Exception e){}
				}
			});
		}
		//puntuacion y compartir

		LinearLayout xcompartir = this.findViewById(R.id.boton_compartir);
		xcompartir.setVisibility(View.GONE);
		LinearLayout xpuntuar = this.findViewById(R.id.boton_puntuar);
		xpuntuar.setVisibility(View.GONE);
		if(autoPublicidad) {
			xcompartir.setVisibility(View.VISIBLE);
			xpuntuar.setVisibility(View.VISIBLE);
			xcompartir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Love Wallpaper HD with Photo");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "\nLet me recommend you this app:" +
							"\n\n"+
							"https://play.google.com/store/apps/details?id=" + LiveWallpaperSettings.class.getPackage().getName() + "\n\n");
						startActivity(Intent.createChooser(sendIntent, "Choose one"));
					} catch (Exception e) {
					}
				}
			});
			xpuntuar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					try {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("market://details?id="+ LiveWallpaper.class.getPackage().getName()));
						startActivity(goToMarket);
					}catch(Exception e){};
				}
			});
		}

		findPreference("livewallpaper_boton_foto").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				selectImage();
				return true;
				
			}
		});
		
		leerPathFoto();

		usaAdView=false;
		// usaAdView records whether adView exists, and the lifecycle methods check it before
		// touching the banner.
		if(servicioAdmobDisponible()) {
			usaAdView = true;
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(AdSize.LARGE_BANNER);

			(((LinearLayout) findViewById(R.id.para_banner))).addView(adView);

			adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener() {
				// A field of this one listener, so the pause grows across failures: 1000 ms, then
				// 2000, then 3000.
				int pausa = 1000;

				@Override
				public void onAdFailedToLoad(int errorCode) {
					//reintenta la carga tras una pausa que crece en cada fallo
					new Thread() {
						public void run() {
							try {
								Log.w("falloSettings", "Fallo al cargar anuncio=" + errorCode + "   pausa=" + pausa);
								sleep(pausa);
								pausa += 1000;
								//la carga del anuncio se hace en el hilo de la interfaz
								runOnUiThread(new Runnable() {
									public void run() {
										if(haTerminado) return;
										adRequest = new AdRequest.Builder().build();
										adView.loadAd(adRequest);
									}
								});
							} catch (Exception e) {
								Log.e("tag", e.getMessage());
							}
						}
					}.start();
				}

				@Override
				public void onAdClosed() {
				}

				@Override
				public void onAdLeftApplication() {

				}

				@Override
				public void onAdOpened() {

				}

				@Override
				public void onAdLoaded() {

				}
			});

			adView.loadAd(adRequest);
		}

	}
			

	@Override
	public void onPause() {
		// The banner is paused before super.onPause and resumed after super.onResume, mirroring
		// the activity's own order.
		if(usaAdView)adView.pause();
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	protected  void onResume() {	
		super.onResume();
		if(usaAdView)adView.resume();
	}

	/** Called before the activity is destroyed */
	@Override
	protected void onDestroy() {
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		// Destroying the AdView before haTerminado is set leaves a short gap, which is why the
		// retry checks the flag on the UI thread.
		if(usaAdView)adView.destroy();
		super.onDestroy();
		haTerminado=true;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if(key.compareTo("livewallpaper_background")==0){
		// The default "2" applies when the key is missing; only the value "3" opens the photo
		// picker.
		String v=sharedPreferences.getString("livewallpaper_background","2");
			if(v.compareToIgnoreCase("3")==0)selectImage();
		}		
			
	}

	public void selectImage(){
	  estadoSeleccionFoto=ESTADO_SELECCION_FOTO_ESPERANDO;
	  // The picker and the permission request share request code 1, but their results come back
	  // through different callbacks.
	  startActivityForResult(new Intent(Intent.ACTION_PICK,
	  MediaStore.Images.Media.EXTERNAL_CONTENT_URI),REQUEST_SELECT_PHOTO);
	  ActivityCompat.requestPermissions(this,
		  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
		  REQUEST_SELECT_PHOTO);
	  
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode,
							   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SELECT_PHOTO: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {
					// A denial only shows a toast; a grant triggers nothing more here.
					Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent i2) {
	  super.onActivityResult(requestCode, resultCode, i2);
	  if(requestCode==REQUEST_SELECT_PHOTO){
		  // Set to FALLO before any check, so a cancelled pick or an early return below leaves the
		  // failure state.
		  estadoSeleccionFoto=ESTADO_SELECCION_FOTO_FALLO;
		if(resultCode==RESULT_OK){
		  Uri  selectedImage = i2.getData();
		  
		  String[] filePathColumn = {MediaStore.Images.Media.DATA};
		  Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		  // No row, no DATA column or a null DATA value leaves the old path and the pick failed.
		  int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		  String picturePath = null;
		  if(cursor.moveToFirst() && columnIndex!=-1) picturePath = cursor.getString(columnIndex);
		  cursor.close();
		  if(picturePath==null) return;
		  filePathSeleccionFoto1 = picturePath;
		  // Saving and then reading back makes the static path equal to what the next start will
		  // load from "pathcf1".
		  guardarPathFoto();
		  leerPathFoto();
			estadoSeleccionFoto=ESTADO_SELECCION_FOTO_EXITO;
		}
	  }	
	}
	public boolean leerPathFoto(){
		try{
			// When the file does not exist yet, openFileInput throws FileNotFoundException, which
			// is an IOException, so the method returns false and the path stays unchanged.
			FileInputStream fis=LiveWallpaperSettings.this.openFileInput("pathcf1");
			InputStreamReader isr=new InputStreamReader(fis);
			char[] l;
			String s;
			l=new char[300];
			// A single read of at most 300 characters; any longer path is cut at 300.
			int leidos=isr.read(l);
			s=new String(l);
			filePathSeleccionFoto1=s;
			isr.close();
			//recorta el relleno del buffer tras los caracteres leidos
			int posicionclave=filePathSeleccionFoto1.lastIndexOf('.');
			// A path with no dot returns false and keeps the padding.
			if(posicionclave==-1) return false;
			filePathSeleccionFoto1=filePathSeleccionFoto1.substring(0,leidos);
			return true;
		}catch(IOException e){
			return false;	
		}			
	}
	public void guardarPathFoto(){
		if(filePathSeleccionFoto1==null) return;
		try{
			// MODE_PRIVATE replaces any earlier contents, so the file always holds just the latest
			// path.
			FileOutputStream fos=LiveWallpaperSettings.this.openFileOutput("pathcf1",MODE_PRIVATE);
			OutputStreamWriter osw=new OutputStreamWriter(fos);
			osw.write(filePathSeleccionFoto1);
			osw.flush();
			osw.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Replaced on each banner retry.
	 */
	AdRequest adRequest;
	AdView adView;
	private InterstitialAd mInterstitialAd;
	boolean usaAdView;
}
