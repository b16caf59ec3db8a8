package com.ralsarix.app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Базовый класс для всех activity, реализующий некортые общие методы
 *
 */
public class BaseActivity extends Activity {

    private ProgressDialog	m_acitivityIndicatorDialog = null;
    /**
     * Включить прогресс бар в диалоге и показать сообщение на экране
     * @param idMessageText  id строки для показа 
     */
    public void showBusy(int idMessageText) { 
    	showBusy(getResources().getText(idMessageText).toString());
    }

    /**
     * Включить прогресс бар в диалоге и показать сообщение на экране
     * @param messageText  текст сообщения 
     */
    public void showBusy(String  messageText) { 
    	
		//скрывем клавиатуру
	    hideKeyboard();
	    
    	if (m_acitivityIndicatorDialog != null) {
			hideBusy();
		}
		
		// Any failure to build or show the dialog is swallowed, so showBusy never throws. The
		// spinner may then simply not appear.
		try {
			m_acitivityIndicatorDialog = new ProgressDialog(this);
			// Not cancelable: the user cannot dismiss it, and only hideBusy removes it.
			m_acitivityIndicatorDialog.setCancelable(false);
			m_acitivityIndicatorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_acitivityIndicatorDialog.setMessage(messageText);
			m_acitivityIndicatorDialog.show(); 
		} catch (Exception e) {
		}    	
    }
    
    /**
     * For callers off the UI thread; the dismiss is posted to that thread.
     */
    public void hideBusyOnMainThread() {
    	this.runOnUiThread(new Runnable() {				
			public void run() {
				hideBusy();
			}
		});
    }
    
    /**
     * Скрыть прогресс бар, если он отображался на экране
     */
    public void hideBusy() { 

		if (m_acitivityIndicatorDialog != null) {
			try {
				m_acitivityIndicatorDialog.dismiss();
			} catch (Exception e) {
			} finally {
				// Cleared even if dismiss throws, so repeated calls are harmless.
				m_acitivityIndicatorDialog = null;
			}
		}    	
    }
    /**
     * Скрывает экранную клавиатуру.
     */
	public void hideKeyboard() {
		
		View view = getCurrentFocus();
		if (view != null) {
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}	
	}

}
