package com.ralsarix.app;

// Получение доступа к Главному активити всем интерфейсам
public class ActivitySaver {
  /**
   * A lazily created, process-wide holder. getInstance has no locking. mainAct keeps the last
   * activity passed to setMainAct until it is replaced.
   */
  private ActivityMainNew mainAct;
  private static ActivitySaver _actSave = null;

  private int _key;
  private boolean measKey;			              // Статус запуска измерений

  public static ActivitySaver getInstance() {
    if(_actSave == null)
      _actSave = new ActivitySaver();
    return _actSave;
  }

  public void setMainAct(ActivityMainNew mainAct) {
    this.mainAct = mainAct;
  }

  public ActivityMainNew getMainAct() {
    return mainAct;
  }

  public void setKey(int key) {
    this._key = key;
  }

  public int getKey() {
    return _key;
  }

  public boolean getMeasKey() {
    return measKey;
  }

  public void setMeasKey(boolean measKey) {
    this.measKey = measKey;
  }
}
