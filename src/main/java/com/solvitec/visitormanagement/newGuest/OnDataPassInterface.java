/*
 * Host callback that receives a page's Bundle of collected guest data.
 */
package com.solvitec.visitormanagement.newGuest;

import android.os.Bundle;

public interface OnDataPassInterface {
    void passData(Bundle bundle);
}
