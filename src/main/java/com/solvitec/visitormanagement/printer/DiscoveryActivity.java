/*
 * Searches for Epson printers with the ePOS2 Discovery API and lists each one found, so the user
 * can pick one. onCreate sets up the list and starts discovery. Results come through
 * mDiscoveryListener, which posts each device onto the UI thread and adds it to mPrinterList
 * behind a SimpleAdapter. Tapping a row passes its target string to PrinterTCPSession and closes
 * the screen. The refresh button stops the search, clears the list and starts it again. onDestroy
 * stops discovery, retrying while the library reports that it is still processing.
 */
package com.solvitec.visitormanagement.printer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.session.PrinterTCPSession;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscoveryActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context mContext = null;

    /**
     * Each entry maps "PrinterName" and "Target", the same keys the SimpleAdapter binds to the two
     * text views of a row.
     */
    private ArrayList<HashMap<String, String>> mPrinterList = null;
    private SimpleAdapter mPrinterListAdapter = null;
    private FilterOption mFilterOption = null;
    PrinterTCPSession printerTCPSession;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        mContext = this;

        printerTCPSession = new PrinterTCPSession(this);
        MaterialButton reSearchButton = findViewById(R.id.btnRefresh);
        progress = findViewById(R.id.progress);

        reSearchButton.setOnClickListener(this);

        //Initialize Printer List
        mPrinterList = new ArrayList<HashMap<String, String>>();
        mPrinterListAdapter = new SimpleAdapter(this, mPrinterList, R.layout.list_at,
                new String[]{"PrinterName", "Target"},
                new int[]{R.id.PrinterName, R.id.Target});
        ListView list = findViewById(R.id.lstReceiveData);
        list.setAdapter(mPrinterListAdapter);
        list.setOnItemClickListener(this);

        //Initialize Filter Option
        mFilterOption = new FilterOption();
        // Only printer-type devices are reported, and the Epson name filter is applied on top of
        // that.
        mFilterOption.setDeviceType(Discovery.TYPE_PRINTER);
        mFilterOption.setEpsonFilter(Discovery.FILTER_NAME);

        //Start Discovery
        try {
            Discovery.start(this, mFilterOption, mDiscoveryListener);
            // The progress bar stays visible until the first device arrives or discovery is
            // stopped.
            progress.setVisibility(View.VISIBLE);
            Log.e("printer discovery", "yess");
        } catch (Exception e) {
            ShowMsg.showException(e, "start", mContext);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Discovery.stop can fail with ERR_PROCESSING while the search is busy, so the loop
        // retries in that case and exits on success or any other error.
        while (true) {
            try {
                Discovery.stop();
                progress.setVisibility(View.GONE);
                Log.e("printer discovery", "noo");
            }
            catch (Epos2Exception e) {
                if (e.getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                    continue;
                }

                break;
            }
            break;


        }
        mFilterOption = null;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnRefresh) {
            restartDiscovery();
        }
    }

    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        HashMap<String, String> item = mPrinterList.get(position);

        // The target string stored for the tapped row is what PrinterTCPSession receives to set up
        // its session.
        printerTCPSession.createPrinterSession(item.get("Target"));

        finish();
    }

    //Listener of discovery
    private DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        public void onDiscovery(final DeviceInfo deviceInfo) {
            // List changes and adapter notifications are posted with runOnUiThread so they run on
            // the UI thread, whatever thread delivers the discovery callback.
            runOnUiThread(new Runnable() {
                synchronized public void run() {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("PrinterName", deviceInfo.getDeviceName());
                    item.put("Target", deviceInfo.getTarget());
                    mPrinterList.add(item);
                    mPrinterListAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                }
            });
        }
    };

    private void restartDiscovery() {
        // Stopping is retried while the library reports ERR_PROCESSING; any other stop error is
        // shown and the restart is abandoned, leaving the current list as it is.
        do {
            try {
                Discovery.stop();
            } catch (Epos2Exception e) {
                if (e.getErrorStatus() != Epos2Exception.ERR_PROCESSING) {
                    ShowMsg.showException(e, "stop", mContext);
                    return;
                }
                continue;
            }
            break;
        } while (true);

        // The old results are cleared before the search starts again, so devices found earlier are
        // not listed twice.
        mPrinterList.clear();
        mPrinterListAdapter.notifyDataSetChanged();

        try {
            Discovery.start(this, mFilterOption, mDiscoveryListener);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ShowMsg.showException(e, "stop", mContext);
        }

    }
}
