package com.dalvato.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;

import java.util.ArrayList;

import uk.co.ee.clonephone.R;

/**
 * This activity displays a sync history record
 * with the results for each data type
 */
public class SyncHistoryActivity extends Activity
                                 implements View.OnClickListener {

  /**
   * Tag of the logs
   */
  private final static String TAG = "SyncHistoryActivity - ";
  /**
   * Identifier to be held in the bundle
   */
  static final public String ID = "Id";
  /**
   * Identifier of the history record
   */
  private long mId;
  /**
   * Layout inflater
   */
  private LayoutInflater mInflater;
  /**
   * Tabs type
   */
  private boolean mDevice = true;


  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onCreate");
    }
    // Stays ahead of requestWindowFeature below, which must run before any setContentView call or
    // the platform rejects it.
    super.onCreate(savedInstanceState);

    // Get the activity parameters
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // A missing extra gives -1, which picks the short layout unless one of the AppConfig flags
    // forces the full one.
    Intent intent = getIntent();

    // Recover the bundle
    mId = intent.getLongExtra(ID, -1);

    // fillView chooses its path by whether the chosen layout holds R.id.history_list, so this
    // choice also decides how the record is drawn.
    if ((mId > 0) ||
        (AppConfig.DISPLAY_COMPLETE_HISTORY) ||
        (AppConfig.DISPLAY_HISTORY_IN_TABS)) {
      setContentView(R.layout.sync_history_full);
    } else {
      setContentView(R.layout.sync_history);
    }

    // Sent every time the history screen is created, before the record is loaded or shown.
    sendBroadcast(new Intent(
        "uk.co.ee.clonephone.service.sync.SyncScheduleManager.hidecannotsyncschedulenotification"));

    fillView();
  }

  /**
   * {@inheritDoc}
   */
  public void onClick(View v) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "onClick");
    }

    // Each tab replaces the whole content view, so headers and footers go into a fresh ListView
    // and never pile up from a previous tab.
    switch (v.getId()) {
    case R.id.button_negative:
      mDevice = true;
      setContentView(R.layout.sync_history_full);
      fillView();
      break;

    case R.id.button_positive:
      mDevice = false;
      setContentView(R.layout.sync_history_full);
      fillView();
      break;

    default:
      break;
    }
  }

  /**
   * Change a text view
   * @param resourceId Resource Identifier of the view
   * @param value Value to display
   */
  protected void setText(int resourceId, String value) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "setText");
    }
    // A null value leaves the current text unchanged, and an id missing from the layout is
    // ignored.
    if (value != null) {
      TextView textView = (TextView) findViewById(resourceId);
      if (textView != null) {
        textView.setText(value);
      }
    }
  }

  /**
   * Change a text view
   * @param resourceId Resource Identifier of the view
   * @param value Value to display
   */
  protected void setText(View view, int resourceId, String value) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "setText");
    }
    if (value != null) {
      TextView textView = (TextView) view.findViewById(resourceId);
      if (textView != null) {
        textView.setText(value);
      }
    }
  }

  /**
   * Change a text view
   * @param resourceId Resource Identifier of the view
   * @param value Resource identifier of the value
   */
  protected void setText(View view, int resourceId, int valueId) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "setText");
    }
    // Zero is never a valid resource id, so it leaves the current text unchanged.
    if (valueId != 0) {
      TextView textView = (TextView) view.findViewById(resourceId);
      if (textView != null) {
        textView.setText(valueId);
      }
    }
  }

  /**
   * Change the view mode to visible
   * @param view Parent view
   * @param resourceId Resource Identifier of the view
   */
  protected void showView(View view, int resourceId) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "showView");
    }

    View child = view.findViewById(resourceId);
    if (child != null) {
      child.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Change the view mode to hidden
   * @param view Parent view
   * @param resourceId Resource Identifier of the view
   */
  protected void hideView(View view, int resourceId) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "hideView");
    }

    View child = view.findViewById(resourceId);
    if (child != null) {
      // INVISIBLE keeps the view's space, so the remaining columns stay in place; removeView uses
      // GONE and gives the space up.
      child.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Change the view mode to gone
   * @param view Parent view
   * @param resourceId Resource Identifier of the view
   */
  protected void removeView(View view, int resourceId) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "removeView");
    }

    View child = view.findViewById(resourceId);
    if (child != null) {
      child.setVisibility(View.GONE);
    }
  }

  /**
   * Fill the view with selected history record
   */
  protected void fillView() {
    // Load information for selected record
    final SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(this, mId);
    // The record is loaded before logging; a null record closes the screen with RESULT_CANCELED.
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "fillView");
    }

    if (history != null) {
      ListView listView = (ListView) findViewById(R.id.history_list);
      // No list in the layout: one record is shown in fixed fields, using only its first database.
      if (listView == null) {
        // Display the selected history record
        String text = null;

        text = getFormattedDate(history.Date, this);
        setText(R.id.history_date, text);

        text = getFormattedTime(history.Duration);
        setText(R.id.history_duration, text);

        text = getFormattedSize(history.Size);
        setText(R.id.history_size, text);

        // Display the current status
        TextView textView = (TextView) findViewById(R.id.history_status);

        // Error codes outside this list show the generic failure text.
        switch(history.Error) {
        case 0:
          textView.setText(R.string.history_status_ok);
          break;
        case 8197:
          textView.setText(R.string.history_status_stopped);
          break;
        case 8216:
          textView.setText(R.string.history_status_network_roaming);
          break;
        case 8217:
          textView.setText(R.string.history_status_network_wifi);
          break;
        case 8218:
          textView.setText(R.string.history_status_network_unavailable);
          break;
        case 8221:
          textView.setText(R.string.history_status_sim_swap_forbidden);
          break;
        case 8225:
          textView.setText(R.string.history_status_partial_sync);
          break;
        case 8227:
          textView.setText(R.string.history_status_low_battery);
          break;
        case 8229:
          textView.setText(R.string.history_status_token_expired);
          break;
        case 8238:
          textView.setText(R.string.history_status_daily_nb_reached);
          break;
        default:
          textView.setText(R.string.history_status_ko);
          break;
        }

        // Display the number of data synchronized
        // (row 2 holds the device results, row 0 the server results)
        if (history.Databases != null) {
          // Only the first entry is read, so Databases must hold at least one.
          TDataBaseParameters db = (TDataBaseParameters) history.Databases.get(0);

          // Column 0 is added, column 1 deleted and column 2 modified; keep this order in the
          // tabbed and per-database views below.
          String added_device = Integer.toString(
              db.ResultsValues[2][0]);
          String updated_device = Integer.toString(
              db.ResultsValues[2][2]);
          String deleted_device = Integer.toString(
              db.ResultsValues[2][1]);
          String added_server = Integer.toString(
              db.ResultsValues[0][0]);
          String updated_server = Integer.toString(
              db.ResultsValues[0][2]);
          String deleted_server = Integer.toString(
              db.ResultsValues[0][1]);

          setText(R.id.history_added_device, added_device);
          setText(R.id.history_modified_device, updated_device);
          setText(R.id.history_deleted_device, deleted_device);
          setText(R.id.history_added_server, added_server);
          setText(R.id.history_modified_server, updated_server);
          setText(R.id.history_deleted_server, deleted_server);
        }

      } else {

        // Get the inflater used to build the header and the items
        mInflater = (LayoutInflater) getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);

        // An empty view only appears when the adapter reports no items.
        TextView emptyView = new TextView(this);
        emptyView.setText("test");
        listView.setEmptyView(emptyView);

        String text = null;

        View convertView = mInflater.inflate(R.layout.sync_history_header,
                                                null, false);

        // The tab bar goes in as the first header, above the record header added further down.
        if (AppConfig.DISPLAY_HISTORY_IN_TABS ) {
          View row = mInflater.inflate(R.layout.two_buttons_bar, null, false);

          // Display buttons (titles) and select the current one
          Button button = (Button) row.findViewById(R.id.button_negative);
          button.setText(R.string.history_device);
          button.setOnClickListener(this);
          // Only the button for the current side is marked selected; both rebuild the view through
          // onClick.
          if (mDevice) {
            button.setSelected(true);
          }

          button = (Button) row.findViewById(R.id.button_positive);
          button.setText(R.string.history_server);
          button.setOnClickListener(this);
          if (!mDevice) {
            button.setSelected(true);
          }

          listView.addHeaderView(row);
          showView(convertView, R.id.separator_top);
        }

        // Display the selected history record
        text = getFormattedDate(history.Date, this);
        setText(convertView, R.id.history_date, text);
        showView(convertView, R.id.history_type_text);
        showView(convertView, R.id.history_type);
        showView(convertView, R.id.separator_type);
        // Types 0 and 2 count as backups; any other type is shown as a restore.
        if ((history.Type == 0) ||
            (history.Type == 2)) {
          setText(convertView, R.id.history_type, R.string.history_type_backup);
        } else {
          setText(convertView, R.id.history_type, R.string.history_type_restore);
        }

        text = getFormattedTime(history.Duration);
        setText(convertView, R.id.history_duration, text);

        text = getFormattedSize(history.Size);
        setText(convertView, R.id.history_size, text);

        // Get the current status
        int status;
        // This mapping covers fewer codes than the one without a list; any code not listed here
        // gets the generic failure text.
        switch(history.Error) {
        case 0:
          status = R.string.history_status_ok;
          break;
        case 8197:
          status = R.string.history_status_stopped;
          break;
        case 8216:
          status = R.string.history_status_network_roaming;
          break;
        case 8217:
          status = R.string.history_status_network_wifi;
          break;
        case 8218:
          status = R.string.history_status_network_unavailable;
          break;
        case 8221:
          status = R.string.history_status_sim_swap_forbidden;
          break;
        case 8225:
          status = R.string.history_status_partial_sync;
          break;
        case 8227:
          status = R.string.history_status_low_battery;
          break;
        default:
          status = R.string.history_status_ko;
          break;
        }
        // Display the current status
        if (status != 0) {
          setText(convertView, R.id.history_status, getString(status));
        }

        // Every header and footer is added before setAdapter at the end; older platform versions
        // throw if they are added after an adapter is set.
        listView.addHeaderView(convertView);
        listView.setHeaderDividersEnabled(false);

        boolean deviceInfoDisabled;
        boolean serverInfoDisabled;

        // Display the number of data synchronized
        if (history.Databases != null) {
          for (TDataBaseParameters db : (ArrayList<TDataBaseParameters>) history.Databases) {
            // Set the current database
            text = null;
            deviceInfoDisabled = false;
            serverInfoDisabled = false;

            // A database whose DbId is not listed gets no title and is left out of the list.
            switch (db.DbId) {
            case 2:
              text = getString(R.string.history_contact);
              break;
            case 64:
              text = getString(R.string.history_sms);
              break;
            case 2048:
              text = getString(R.string.history_event);
              break;
            case 4096:
              text = getString(R.string.history_photo);
              break;
            case 8192:
              text = getString(R.string.history_video);
              break;
            default:
              break;
            }

            if (text != null) {
              // Check if only server or device results to display
              switch(db.nSyncTask) {
              // These task codes show server results only.
              case 202:
              case 203:
              case 207:
              case 208:
                // Hide device results
                deviceInfoDisabled = true;
                break;
              // These task codes show device results only.
              case 204:
              case 205:
              case 209:
              case 210:
                // Hide server results
                serverInfoDisabled = true;
                break;
              default:
                // Nothing to do, keep all results to display
                break;
              }

              // Get the current values (row 2: device, row 0: server)
              int addedDevice = db.ResultsValues[2][0];
              int updatedDevice = db.ResultsValues[2][2];
              int deletedDevice = db.ResultsValues[2][1];
              int addedServer = db.ResultsValues[0][0];
              int updatedServer = db.ResultsValues[0][2];
              int deletedServer = db.ResultsValues[0][1];

              if (AppConfig.DISPLAY_HISTORY_IN_TABS) {
                // In tab mode a database is skipped when the side of the current tab is disabled
                // for its task.
                if ((mDevice && !deviceInfoDisabled) ||
                    (!mDevice && !serverInfoDisabled)) {
                  convertView = mInflater.inflate(R.layout.sync_history_item,
                                                  null, false);

                  // Set the item title
                  setText(convertView, R.id.history_item, text);

                  // Hide the title "device" and "server" and the top separator
                  removeView(convertView, R.id.history_device);
                  removeView(convertView, R.id.history_server);
                  removeView(convertView, R.id.separator_device);

                 // Hide the server results
                  hideView(convertView, R.id.history_added_server);
                  hideView(convertView, R.id.history_modified_server);
                  hideView(convertView, R.id.history_deleted_server);

                  // The server tab reuses the device columns, so both tabs line up in the same
                  // place.
                  if (mDevice) {
                    // Display device results
                    setText(convertView, R.id.history_added_device,
                            Integer.toString(addedDevice));
                    setText(convertView, R.id.history_modified_device,
                            Integer.toString(updatedDevice));
                    setText(convertView, R.id.history_deleted_device,
                            Integer.toString(deletedDevice));
                  } else {
                    // Display server results in the device columns
                    setText(convertView, R.id.history_added_device,
                            Integer.toString(addedServer));
                    setText(convertView, R.id.history_modified_device,
                            Integer.toString(updatedServer));
                    setText(convertView, R.id.history_deleted_device,
                            Integer.toString(deletedServer));
                  }
                  listView.addFooterView(convertView);
                }
              } else {
                convertView = mInflater.inflate(R.layout.sync_history_item,
                                                  null, false);

                // Set the item title
                setText(convertView, R.id.history_item, text);
                // Hiding rather than removing keeps the other side's columns at their usual
                // position.
                if (deviceInfoDisabled) {
                  hideView(convertView, R.id.history_device);
                  hideView(convertView, R.id.history_added_device);
                  hideView(convertView, R.id.history_modified_device);
                  hideView(convertView, R.id.history_deleted_device);
                } else {
                  // Display device results
                  setText(convertView, R.id.history_added_device,
                                    Integer.toString(addedDevice));
                  setText(convertView, R.id.history_modified_device,
                                    Integer.toString(updatedDevice));
                  setText(convertView, R.id.history_deleted_device,
                                    Integer.toString(deletedDevice));
                }

                if (serverInfoDisabled) {
                  hideView(convertView, R.id.history_server);
                  hideView(convertView, R.id.history_added_server);
                  hideView(convertView, R.id.history_modified_server);
                  hideView(convertView, R.id.history_deleted_server);
                } else {
                  // Display server results
                  setText(convertView, R.id.history_added_server,
                                    Integer.toString(addedServer));
                  setText(convertView, R.id.history_modified_server,
                                    Integer.toString(updatedServer));
                  setText(convertView, R.id.history_deleted_server,
                                    Integer.toString(deletedServer));
                }

                listView.addFooterView(convertView);
              }
            }
          }
        }

        // Create an empty adapter we will use to display the loaded data.
        int resource = R.layout.sync_history_empty_item;
        // The adapter always reports one row and never reads this array, so its content is not
        // displayed.
        String[] data = { "test" };
        int id = 0;
        SyncHistoryArrayAdapter adapter =
          new SyncHistoryArrayAdapter(this, resource, id, data);
        listView.setAdapter(adapter);
      }
    } else {
      // No record for mId, including the -1 default, ends the screen without showing anything.
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  /**
   * Returns the date formatted
   * @param timeStamp Timestamp of the date to format
   * @param ctx Context of the application
   * @return Date formatted
   */
  public static String getFormattedDate(long timeStamp, Context ctx) {
    if (AppConfig.DEBUG) {
      Log.d("CLONEPHONE", TAG + "getFormattedDate");
    }

    // Convert the timestamp as date
    final int TIME_FORMAT = 65817;
    // TIME_FORMAT is passed as DateUtils flags; the context supplies the locale and the 12/24-hour
    // setting.
    return DateUtils.formatDateTime(ctx, timeStamp, TIME_FORMAT);
  }

  /**
   * Returns the number of seconds formatted
   * @param timeStamp Timestamp to format
   * @return Number of seconds formatted
   */
  public static String getFormattedTime(long timeStamp) {
    // Anything under one second, zero or negative included, is shown as one second.
    if (timeStamp < 1000) {
      return "00:00:01";
    } else {
      /* Convert the timestamp in number of seconds
       * and format it as hh:mm:ss */
      final StringBuilder time = new StringBuilder();
      // Milliseconds are truncated to whole seconds, e.g. 3723999 ms gives 3723 s, which is
      // "01:02:03".
      timeStamp = timeStamp / 1000;
      long value = timeStamp / 3600;
      // Hours have no upper bound: 360000 s gives "100:00:00".
      if (value < 10) {
        time.append("0");
      }
      time.append(value);
      time.append(":");
      value = (timeStamp % 3600) / 60;
      if (value < 10) {
        time.append("0");
      }
      time.append(value);
      time.append(":");
      value = (timeStamp % 60);
      if (value < 10) {
        time.append("0");
      }
      time.append(value);
      return time.toString();
    }
  }

  /**
   * Returns the number of bytes formatted
   * @param bytes Number of bytes to format
   * @return Number of bytes formatted
   */
  public String getFormattedSize(long bytes) {
    final StringBuilder time = new StringBuilder();
    // Below 1 KB the bare number is shown with no unit; negative values also land here.
    if (bytes < 1024) {
      time.append(bytes);
    } else if (bytes < 1048576) {
      // Integer division rounds down: 1536 bytes shows as 1 KB, 1048575 as 1023 KB.
      time.append(bytes / 1024);
      time.append(getString(R.string.history_size_kb));
    } else {
      time.append(bytes / 1048576);
      time.append(getString(R.string.history_size_mb));
    }
    return time.toString();
  }

}
