/*
 * Runs the main measurement screen: it wires the mode, settings, verification and start buttons,
 * and registers itself both as the device callback target and as the activity held by
 * ActivitySaver. On a fresh start it shows a busy indicator and scans for devices after 100 ms.
 * onScanComplete then loads settings and connects the device from settings once per burst of scan
 * results. Device callbacks are moved onto the UI thread where shown and passed to the inherited
 * stateChange, messageRead and dataReceive handlers.
 */
package com.ralsarix.app;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralsarix.R;
import com.ralsarix.app.impl.ActivityMainImpl;
import com.ralsarix.refactor.device.DeviceManager;
import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.device.listener.DeviceToView;
import com.ralsarix.refactor.device.listener.OnScanComplete;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Главное активити.
 *
 */
public class ActivityMainNew extends ActivityMainImpl implements OnScanComplete, DeviceToView {

  /**
   * This guards the delayed task in onScanComplete. Each scan result resets it to 0, and the first
   * task to run sets it to 1, so tasks still queued return early.
   */
  public static int runKey = 0;                // Загруженность таблицы + графика
  public static final String DEVICE_MODE = "deviceMode";    // Константа названия режима прибора
  private static final int REQUEST_WES_PERMISSIONS = 100;
  private List<Integer> firstChannel = null;
  private static String TAG = "ActivityMainNew";
  private int mode = 1;
  private ProgressDialog progressDialog;
  private Dialog mDialog;

  /** Called when the activity is first created. */
  @Override                                              // Создание Главного окна
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Strict policy for main thread
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // On API 11 and above, unclosed Closeable objects are also reported. Both branches log
      // violations and write them to the drop box.
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectCustomSlowCalls().detectNetwork().penaltyDropBox().penaltyLog().build());
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
              .detectLeakedClosableObjects()
              .detectLeakedSqlLiteObjects()
              .penaltyLog()
              .penaltyDropBox()
              .build());
    } else {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDropBox().penaltyLog().build());
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder() //for other than HC or above versions
              .detectLeakedSqlLiteObjects()
              .penaltyLog()
              .penaltyDropBox()
              .build());
    }

    setContentView(R.layout.layout_main_new);
    currentMode = ActivityMainImpl.Mode.ModeBase;

    // connect ui items
    buttonMode.setOnClickListener(new View.OnClickListener() {         // Установка функции на кнопку "Change mode"
      @Override
      public void onClick(View v) {
        // Mode changes go ahead only with storage write permission. Without it, the request dialog
        // is shown and the user must tap again.
        if (checkPermission()) {
          changeChartMode();
        }
      }
    });

    // Открытие настроек
    ((Button) findViewById(R.id.settings)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Measurement is stopped and the device disconnected before settings open. fromSettings
        // makes onResume rebuild both when the user returns.
        stopIfRun();

        if (mCurrentDevice != null)
          mCurrentDevice.disconnect();

        Intent serverIntent = new Intent(ActivityMainNew.this, NewSettingsActivity.class);
        startActivity(serverIntent);
        fromSettings = true;
      }
    });

    ((Button) findViewById(R.id.poverka)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        poverka();
      }
    });

    play = (Button) findViewById(R.id.start);

    play.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        startStop();
      }
    });

    ActivitySaver.getInstance().setMainAct(this);
    setDeviceDelegate(this);
    mDeviceManager = DeviceManager.getInstance(this);

    // A null bundle means a fresh start, so devices are scanned. A recreated activity skips the
    // scan, hides the matrix and chart views and reconnects from saved settings.
    if (savedInstanceState == null) {
      showBusy(R.string.scanning);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "Start 'scanDevices' from onCreate...");
          mDeviceManager.scanDevices(ActivitySaver.getInstance().getMainAct());			    // Сканирование всех доступных устройств
        }
      }, 100);
    }
    else {
      findViewById(R.id.matrixView).setVisibility(View.GONE);
      findViewById(R.id.llMatrix).setVisibility(View.GONE);
      findViewById(R.id.chartView).setVisibility(View.GONE);

      initSettings();
      initDeviceFromSettings();
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent serverIntent) {
    super.onActivityResult(requestCode, resultCode, serverIntent);
  }

  LinearLayout mainMenu;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The device and manager are closed only when the activity is really finishing, not when it is
    // destroyed in order to be recreated.
    if (this.isFinishing()) {
      closeDevice();
      DeviceManager.getInstance(this).close();
    }
  }

  private boolean fromSettings;

  @Override
  protected void onResume() {
    super.onResume();

    // Settings are loaded before the device so the device is set up from the values just reloaded.
    // The flag is then cleared so that later resumes do nothing.
    if (fromSettings) {
      initSettings();
      initDevice();
      fromSettings = false;
    }
  }

  //  Проверка разрешений
  private boolean checkPermission() {

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WES_PERMISSIONS);
      return false;
    } else {
      return true;
    }
  }

//  После сканирования устройств
  @Override
  public void onScanComplete(DeviceManager.ManagerType managerType, ArrayList<Device> devices) {
    initSettings();
    hideBusy();
    // The result is ignored here; the call only asks for storage permission early.
    checkPermission();

    runKey = 0;
    // Example: two scans finishing within 100 ms both set runKey to 0 and each posts a task. The
    // first task sets it to 1 and initialises, and the second returns. A scan that finishes after
    // that resets it, so initialisation runs again.
    new Handler(getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        if(runKey == 1)
          return;
        runKey = 1;

        Log.d(TAG, "Start 'init device from settings' from onScanComplete...");
        initDeviceFromSettings();
      }
    }, 100);
  }

  @Override
  public void onDeviceName(Device device, String name) {

  }

  @Override
  public void onDisconnect(Device device) {
    // Any running measurement is stopped before the reference to the lost device is dropped.
    stopIfRun();

    mCurrentDevice = null;
  }

  @Override
  public void onCannotConnect(final Device device) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideBusy();

      stopIfRun();

        // The toast shows the device's class name, not its device name.
        Toast.makeText(ActivityMainNew.this, "Can not connect to device: " + device.getClass().toString(), Toast.LENGTH_SHORT).show();
        mCurrentDevice = null;
      }
    });
  }

  @Override
  public void onMessageWrite(Device device, byte[] message) {

  }

  // Когда устройство подключено
  @Override
  public void deviceConnected(Device device) {
    // A newly connected device starts a fresh scan, which ends in onScanComplete and a new
    // initialisation from settings.
    mDeviceManager = DeviceManager.getInstance(this);
    mDeviceManager.scanDevices(this);			    // Сканирование всех доступных устройств
  }

  @Override
  public void onRequestPermissions(Device device) {
    Log.d("USB_debug", "Request permission on device: " + device.getDeviceName());
    requestPermissions(device);
  }

  @Override
  public void onStateChanged(Device device, final int state) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        stateChange(state);
      }
    });
  }

  @Override
  public void onMessageRead(final Device device, final int getState, final LinkedList<Integer> compress) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The compressed samples arrive as a LinkedList and are turned into an int array before
        // the inherited handler receives them.
        messageRead(device, getState, Device.convertIntegers(compress));
      }
    });
  }              // Получение графика

  @Override
  public void onDataReceive(final Device device, final int[] data, final int[] sweepPeriod, final int[] averagingCnt) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dataReceive(device, data, sweepPeriod, averagingCnt);
      }
    });
  }

  @Override
  public int getChartMode() {
    return audioMode();
  }
}
