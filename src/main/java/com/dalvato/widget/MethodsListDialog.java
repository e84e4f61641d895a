/*
 * Shows an array of TMethodsField entries in a dialog as a list of text-and-icon rows, records the
 * tapped row and closes. The caller then reads the chosen entry with getSelectedPhoneNumber, which
 * returns null if the dialog closed without a tap.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.tools.TMethodsField;

import uk.co.ee.clonephone.R;

public class MethodsListDialog extends Dialog implements AdapterView.OnItemClickListener {

  private Context _context;
  private CharSequence _title;
  private TMethodsField[] _phoneNumbers;
  /**
   * -1 means no row has been chosen; it is reset whenever the array is replaced.
   */
  private int _selectedPos;
  private PhoneNumberAdapter _adapter;

  public MethodsListDialog( Context a_Context, CharSequence a_Title, TMethodsField[] a_PhoneNumbers ) {
    super( a_Context );
    _context = a_Context;
    _title = a_Title;
    _phoneNumbers = a_PhoneNumbers;
    _selectedPos = -1;
  }

  @Override
  protected void onCreate( Bundle a_SavedInstanceState ) {
    super.onCreate( a_SavedInstanceState );
    this.setContentView( R.layout.methods_list_dlg );

    // Custom caption
    if ( _title != null ) {
      TextView l_TxtTitle = (TextView)findViewById( android.R.id.title );
      l_TxtTitle.setText( _title );
      l_TxtTitle.setTextSize( 22f );
      l_TxtTitle.setTextColor( 0xFFFFFFFF );
    }
 
    _adapter = new PhoneNumberAdapter( _context, _phoneNumbers );
    ListView l_ListView = (ListView)findViewById( android.R.id.list );
    l_ListView.setAdapter( _adapter );
    l_ListView.setOnItemClickListener( this );
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    _selectedPos = position;
    dismiss();
  }

  /**
   * _adapter is built in onCreate, so this must be called after the dialog has been created; the
   * list then redraws with the new entries.
   */
  public void setPhoneNumbers( TMethodsField[] a_PhoneNumbers ) {
    _phoneNumbers = a_PhoneNumbers;
    _selectedPos = -1;
    _adapter.setPhoneNumbers( a_PhoneNumbers );
  }

  public TMethodsField getSelectedPhoneNumber() {
    // Indexes the array that was current at selection time, since replacing the array also resets
    // the position to -1.
    return (_selectedPos >= 0 && _phoneNumbers != null) ? _phoneNumbers[_selectedPos] : null;
  }

  public static class PhoneNumberAdapter extends BaseAdapter {
    private LayoutInflater _inflater;
    private TMethodsField[] _phoneNumbers;

    public PhoneNumberAdapter( Context a_Context, TMethodsField[] a_PhoneNumbers ) {
      _phoneNumbers = a_PhoneNumbers;
      _inflater = LayoutInflater.from( a_Context );
    }

    public void setPhoneNumbers( TMethodsField[] a_PhoneNumbers ) {
      _phoneNumbers = a_PhoneNumbers;
      notifyDataSetChanged();
    }

    public int getCount() {
      return _phoneNumbers == null ? 0 : _phoneNumbers.length;
    }

    /**
     * Returns the row position itself rather than the entry; callers that want the entry index the
     * array.
     */
    public Object getItem( int position ) {
      return position;
    }

    public long getItemId( int position ) {
      return position;
    }

    public View getView( int position, View convertView, ViewGroup parent ) {
      ViewHolder l_Holder;

      // A new row is inflated once and its child views are cached in a ViewHolder tag; recycled
      // rows reuse that holder and skip the repeated lookups.
      if ( convertView == null ) {
        convertView = _inflater.inflate( R.layout.methods_list_item, null );

        l_Holder = new ViewHolder();
        l_Holder.text = (TextView)convertView.findViewById( R.id.text );
        l_Holder.icon = (ImageView)convertView.findViewById( R.id.icon );
        convertView.setTag( l_Holder );
      } else {
        l_Holder = (ViewHolder)convertView.getTag();
      }
      
      l_Holder.text.setText( _phoneNumbers[position].Value );
      l_Holder.icon.setImageResource( _phoneNumbers[position].IconId );

      return convertView;
    }

    static class ViewHolder {
      TextView text;
      ImageView icon;
    }
  }

}
