/*
 * Single-method callback for handing a Dialog object to an implementer.
 */
package com.ralsarix.util;

import android.app.Dialog;

public interface CurDialogPutter
{
	void setCurDialog(Dialog dialog);
}
