package com.solvitec.visitormanagement.util;

import android.os.Bundle;

/**
 * Hands a bottom sheet's choice back to the fragment that opened it.
 */
public interface OnFragItemSelection<T> {
    void onDataPassListener(T value, String res, Bundle bundle);
}
