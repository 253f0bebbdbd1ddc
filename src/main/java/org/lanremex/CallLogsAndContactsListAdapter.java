/*
 * Feeds one ListView with call-log rows followed by contact rows, using two view types that each
 * have their own layout and holder. Positions below the call-log count index into calllogs; the
 * rest index into contacts, offset by that count. Each row loads its photo from CacheUtils'
 * contact photo bytes, falling back to the default photo, and shows the current filter text in
 * green through Html markup. updateListView swaps in both lists and the filter, recounts, and
 * refreshes the list. The info icon on a call-log row opens LanremexContactViewer.
 */
package org.lanremex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CallLogsAndContactsListAdapter extends BaseAdapter {
  private LayoutInflater m_inflater;

  private List<MyLanremexCallLog> calllogs;
  private List<Contact> contacts;

  /**
   * The text to highlight. It is set only by updateListView.
   */
  private String filterStr = "";

  /**
   * Cached list sizes that position mapping depends on. They are recomputed only through
   * updateDatas, so changes made to the lists directly leave them stale until updateListView is
   * called.
   */
  private int calllogsSize = 0;
  private int contactsSize = 0;

  /**
   * View type values must lie between 0 and getViewTypeCount() - 1, as the ListView recycler
   * requires.
   */
  public static final int VIEWTYPE_CALLLOG = 0;
  public static final int VIEWTYPE_CONTACT = 1;
  public static final int VIEWTYPE_COUNT = 2;
  private Context context;

  public CallLogsAndContactsListAdapter(Context mContext, List<MyLanremexCallLog> calllogs, List<Contact> contacts) {
    this.m_inflater = LayoutInflater.from(mContext);
    this.context = mContext;
    updateDatas(calllogs, contacts);
  }

  /**
   * 刷新ListView数据
   * @param newcalllogs
   * @param newcontacts
   * @param filterstr
   */
  public void updateListView(List<MyLanremexCallLog> newcalllogs, List<Contact> newcontacts, String filterstr) {
    updateDatas(newcalllogs, newcontacts);
    filterStr = filterstr;
    notifyDataSetChanged();
  }

  /**
   * A null list counts as empty.
   */
  private void updateDatas(final List<MyLanremexCallLog> newcalllogs, final List<Contact> newcontacts) {
    calllogs = newcalllogs;
    contacts = newcontacts;
    countSize();
  }

  private void countSize() {
    calllogsSize = calllogs == null ? 0 : calllogs.size();
    contactsSize = contacts == null ? 0 : contacts.size();
  }

  @Override
  public int getCount() {
    return calllogsSize + contactsSize;
  }

  @Override
  public Object getItem(int position) {
    // With 3 call logs and 2 contacts, position 2 is calllogs.get(2) and position 4 is
    // contacts.get(4 - 3), which is contacts.get(1).
    return position < calllogsSize ? calllogs.get(position) : contacts.get(position - calllogsSize);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so it is not stable when the lists change.
    return position;
  }



  @Override
  public int getItemViewType(int position) {
    return position < calllogsSize ? VIEWTYPE_CALLLOG : VIEWTYPE_CONTACT;
  }

  @Override
  public int getViewTypeCount() {
    return VIEWTYPE_COUNT;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    CalllogViewHolder calllogHolder = null;
    ContactViewHolder contactHolder = null;
    final int type = getItemViewType(position);
    // The ListView hands back a convertView only of the same view type, so the cast of the tag
    // matches the holder built for that type.
    if (convertView == null) {
      switch (type) {
        case VIEWTYPE_CALLLOG: {
          calllogHolder = new CalllogViewHolder();
          convertView = m_inflater.inflate(R.layout.lanremex_history_cell, parent, false);
          calllogHolder.photo = (ImageView) convertView.findViewById(R.id.iv_history_cell_photo);
          calllogHolder.name = (TextView) convertView.findViewById(R.id.tv_history_cell_name);
          calllogHolder.number = (TextView) convertView.findViewById(R.id.tv_history_cell_number);
          calllogHolder.count = (TextView) convertView.findViewById(R.id.tv_history_cell_count);
          calllogHolder.time = (TextView) convertView.findViewById(R.id.tv_history_cell_time);
          calllogHolder.direction = (ImageView) convertView.findViewById(R.id.iv_history_cell_direction);
          calllogHolder.info = (ImageView) convertView.findViewById(R.id.iv_history_cell_info);
          convertView.setTag(calllogHolder);
          break;
        }
        case VIEWTYPE_CONTACT: {
          contactHolder = new ContactViewHolder();
          convertView = m_inflater.inflate(R.layout.lanremex_contact_cell, parent, false);
          contactHolder.photo = (ImageView) convertView.findViewById(R.id.iv_contact_cell_photo);
          contactHolder.name = (TextView) convertView.findViewById(R.id.tv_contact_cell_name);
          contactHolder.number = (TextView) convertView.findViewById(R.id.tv_contact_cell_number);
          contactHolder.number.setVisibility(View.VISIBLE);
          convertView.setTag(contactHolder);
          break;
        }
      }
    } else {
      switch (type) {
        case VIEWTYPE_CALLLOG: {
          calllogHolder = (CalllogViewHolder) convertView.getTag();
          break;
        }
        case VIEWTYPE_CONTACT: {
          contactHolder = (ContactViewHolder) convertView.getTag();
          break;
        }
      }
    }

    switch (type) {
      //最近通话列表
      case VIEWTYPE_CALLLOG: {
        final MyLanremexCallLog log = (MyLanremexCallLog) getItem(position);
        // A log with no linked contact, or a contact with no cached photo, falls back to the
        // shared default photo.
        Contact contact = log.getContact();
        Bitmap bitmap = null;
        if (contact == null) {
          bitmap = CacheUtils.getDefaultPhoto();
        } else {
          final byte[] image = CacheUtils.getPhotoByContactId(contact.getId());
          if (image != null) {
            bitmap = CacheUtils.imageBytesToBitmap(image);
          } else {
            bitmap = CacheUtils.getDefaultPhoto();
          }
        }
        calllogHolder.photo.setImageBitmap(bitmap);
        final String number = log.getNumber();
        final String username = log.getUsername();

        // When the number contains the filter, every occurrence is wrapped in green and the name
        // is shown plain. For example, filter "12" in "5121234" produces two highlighted spans.
        if (number.contains(filterStr)) {
          calllogHolder.name.setText(username);
          calllogHolder.number.setText(Html.fromHtml(number.replace(filterStr,
              ("<font color='#259b23'>" + filterStr + "</font>"))));
        } else {
          // Otherwise the part of the name returned by getMatchedName is highlighted instead, and
          // the number is shown plain.
          final String filterName = log.getContact().getMatchedName(filterStr);
          calllogHolder.name.setText(Html.fromHtml(username.replace(filterName, "<font color='#259b23'>"
                  + filterName + "</font>")));
          calllogHolder.number.setText(number);
        }

        calllogHolder.count.setVisibility(View.GONE);
        calllogHolder.time.setText(TimeUtils.getTimeFormat(log.getStartTime(), TimeUtils.FormatFlag.CALL_HISTORY));
        // The name colour is reset on every bind because holders are reused; otherwise a row
        // recycled from a missed call would stay red.
        calllogHolder.name.setTextColor(context.getResources().getColor(R.color.title_bar));
        final LanremexCallDirection direction = log.getDirection();
        // Outgoing calls show the outgoing icon, missed incoming calls show no icon and a red
        // name, and all other incoming calls show the incoming icon.
        if (direction == LanremexCallDirection.OUTGOING) {
          calllogHolder.direction.setImageResource(R.drawable.gh_outgoing);
        } else {
          if (log.getStatus() == LanremexCallLogStatus.MISSED) {
            calllogHolder.direction.setImageDrawable(null);
            calllogHolder.name.setTextColor(context.getResources().getColor(R.color.light_red));
          } else {
            calllogHolder.direction.setImageResource(R.drawable.gh_incoming);
          }
        }
        // A new listener is set on every bind so that a recycled view opens the log for its
        // current position, not for the row it showed before.
        calllogHolder.info.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            showContact(log);
          }
        });
        break;
      }
      //通讯录列表
      case VIEWTYPE_CONTACT: {
        // The contact path uses the same photo fallback and highlight rule as call-log rows, but
        // shows the contact's display name.
        final Contact c = (Contact) getItem(position);
        final byte[] image = CacheUtils.getPhotoByContactId(c.getId());
        Bitmap photo;
        if (image != null) {
          photo = CacheUtils.imageBytesToBitmap(image);
        } else {
          photo = CacheUtils.getDefaultPhoto();
        }
        contactHolder.photo.setImageBitmap(photo);

        final String num = c.getNumber();
        final String name = c.getDisplayName();
        if (num.contains(filterStr)) {
          contactHolder.name.setText(name);
          contactHolder.number.setText(Html.fromHtml(num.replace(filterStr, "<font color='#259b23'>"
                  + filterStr + "</font>")));
        } else {
          final String filterName = c.getMatchedName(filterStr);
          contactHolder.name.setText(Html
                  .fromHtml(name.replace(filterName, "<font color='#259b23'>" + filterName + "</font>")));
          contactHolder.number.setText(num);
        }

        break;
      }
    }

    return convertView;
  }

  /**
   * Passes the linked contact when there is one; otherwise it passes only the raw number under
   * "unknownNumber".
   */
  private void showContact(final MyLanremexCallLog calllog) {
    final Intent intent = new Intent(context, LanremexContactViewer.class);
    final Contact c = calllog.getContact();
    if (c != null) {
      intent.putExtra("contact", c);
    }
    else {
      intent.putExtra("unknownNumber", calllog.getNumber());
    }
    context.startActivity(intent);
  }

  /**
   * Caches the child views of a call-log row so findViewById runs only when a row is first
   * inflated.
   */
  static class CalllogViewHolder {
    ImageView photo;
    TextView name;
    TextView number;
    TextView count;
    TextView time;
    ImageView direction;
    ImageView info;
  }

  /**
   * The same caching for contact rows, which use only photo, name and number.
   */
  static class ContactViewHolder {
    ImageView photo;
    TextView name;
    TextView number;
  }

}
