/*
 * Backs a list of menu rows, two of which can be linked spinners for picking a first and a second
 * device. The adapter installs itself on the given ListView and passes a tap on any row to that
 * row's item as onClick(null). Items with addingId 1 or 2 are drawn as spinners, and all others as
 * an icon and title row. Both spinners share firstDevName, secondDevName and devicesList. Picking
 * in one spinner rebuilds the other through makeSpinner, so the other spinner leaves out the
 * device just chosen.
 */
package com.ralsarix.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ralsarix.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class AdapterUni extends ArrayAdapter<AdapterUni.ItemClass> {

  private Activity context;
  private LayoutInflater layoutInflater;           // Кастомизация адаптера

  public String firstDevName = "test2";
  public String secondDevName = "test3";
  /**
   * The five-argument constructor keeps the caller's list object, while setDevicesList stores a
   * copy.
   */
  public LinkedList<String> devicesList = new LinkedList<>();                // Полный список устройств
  /**
   * These hold the last spinners that getView built, so that a choice in one spinner or a new
   * device list can rebuild the other. They stay null until that row is first drawn.
   */
  private Spinner curSpinner1 = null;
  private Spinner curSpinner2 = null;

  public AdapterUni(Activity context, ListView listView) {
    super(context, R.layout.adapter_main_item, new ArrayList<>());
    this.context = context;

    this.constructorCom(context, listView);
  }

  public AdapterUni(Activity context, ListView listView, String fDName, String secDName, LinkedList<String> allDev) {
    super(context, R.layout.adapter_main_item, new ArrayList<>());
    this.context = context;
    firstDevName = fDName;
    secondDevName = secDName;
    devicesList = allDev;

    this.constructorCom(context, listView);
  }

  private void constructorCom(Activity context, ListView listView) {
    this.layoutInflater = context.getLayoutInflater();

    listView.setAdapter(this);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getItem(position).onClick(null);      // Элемент выбран -> onClick()
      }
    });
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ItemClass item = getItem(position);

    // addingId 1 and 2 select the spinner rows. Any other value, including 0 and values above 2,
    // falls through to the icon and title row. Every call inflates a new row instead of reusing
    // convertView.
    if(item.addingId > 0) {
      if(item.addingId == 1) {
        View row = layoutInflater.inflate(R.layout.spinner_layout_first, null, false);
        row.setClickable(false);

        final Spinner spinner1 = (Spinner) row.findViewById(R.id.settings_spinner_first);
        curSpinner1 = spinner1;
        makeSpinner(spinner1, firstDevName, secondDevName);

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Store the new choice, then rebuild the second spinner so that it stops offering this
            // device.
            firstDevName = (String) spinner1.getSelectedItem();
            if(curSpinner2 != null)
              makeSpinner(curSpinner2, secondDevName, firstDevName);
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

        return row;

      } else if(item.addingId == 2) {
        View row = layoutInflater.inflate(R.layout.spinner_layout_sec, null, false);
        row.setClickable(false);

        final Spinner spinner2 = (Spinner) row.findViewById(R.id.settings_spinner_second);
        curSpinner2 = spinner2;
        makeSpinner(spinner2, secondDevName, firstDevName);

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            secondDevName = (String) spinner2.getSelectedItem();
            if(curSpinner1 != null)
              makeSpinner(curSpinner1, firstDevName, secondDevName);
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

        return row;
      }
    }

    // title and iconId are resource ids: setText(int) looks up a string resource and
    // setImageResource loads a drawable.
    View row  = layoutInflater.inflate(R.layout.adapter_main_item, null, false);   // инщиализация адаптера

    ImageView iconImageView = (ImageView) row.findViewById(R.id.adapter_main_item_icon);
    iconImageView.setImageResource(item.iconId);
    TextView titleTextView = (TextView) row.findViewById(R.id.adapter_main_item_title);
    titleTextView.setText(item.title);

    return row;
  }

  public static abstract class ItemClass implements View.OnClickListener {
    /**
     * 0 marks a plain row, 1 the first device spinner and 2 the second.
     */
    public int addingId = 0;
    public int title, iconId;

    protected ItemClass(int title, int iconId) {
      this.title = title;
      this.iconId = iconId;
    }

    protected ItemClass(int title, int iconId, int id) {
      this.title = title;
      this.iconId = iconId;
      addingId = id;
    }
  }

  public void setDevicesList(LinkedList<String> devList) {
    // After copying the list, refresh whichever spinners have already been drawn, keeping each
    // one's current name and exclusion.
    devicesList = new LinkedList<>(devList);
    if(curSpinner1 != null)
      makeSpinner(curSpinner1, firstDevName, secondDevName);
    if(curSpinner2 != null)
      makeSpinner(curSpinner2, secondDevName, firstDevName);
  }

  //  Генерирую список выпадающих каналов
  private void makeSpinner(Spinner spinner, String curName, String notName) {

    ArrayAdapter<String> adapter;
    // Reuse the spinner's existing ArrayAdapter when there is one, so that repeated rebuilds
    // refill the same adapter.
    SpinnerAdapter oldAdapter = spinner.getAdapter();
    if(oldAdapter != null && oldAdapter instanceof ArrayAdapter)
      adapter = (ArrayAdapter<String>)oldAdapter;
    else {
      adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);    // Задаю адаптер для спинера
    }

    adapter.clear();      // Очищаю значения
    // A current name that is not in devicesList goes first so the spinner still shows it. selPos
    // then stays -1 and setSelection is not called.
    if(devicesList.indexOf(curName) < 0) {
      // Нет такого устройства в списке!!!
      // Добавляю текущее устройство
      adapter.add(curName);
    }

    // Для добавления в другом канале
    String noneName = context.getString(R.string.device_none);
    String demoName = context.getString(R.string.device_demo);
    int selPos = -1, cnt = -1;
    for (String device : devicesList) {
      // A device equal to notName is skipped unless notName is the none or demo entry, which may
      // be chosen in both spinners. cnt counts only added devices: for the list [A, B, C] with
      // curName B and notName A, the adapter holds [B, C] and selPos is 0.
      if(notName.equals(noneName) || notName.equals(demoName) || !device.equals(notName)) {
        cnt++;
        adapter.add(device);
        if(device.equals(curName))
          selPos = cnt;
      }
    }

    if(selPos >= 0) {
      // Удалось найти текущий прибор в списке
      // Установка выбранного значения
      spinner.setSelection(selPos);
    }
  }
}
