/*
 * Base list screen with the window title hidden. It loads a shared list layout and colours the
 * background, title bar, title text, title line and row dividers from the shared theme object.
 * Each row click becomes action 1, whose payload is the clicked item and its position, and is
 * passed to this class's own onActionPerform. Subclasses supply rows through setListSectionAdapter
 * and override onActionPerform, which does nothing here, to react to clicks.
 */
package com.fentalix.mg.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;

public class BaseListItemSeperateActivity extends Activity implements IActionListener {
  private ListView listView;
  private LinearLayout layoutMain;
  private LinearLayout layoutTitle;
  private View lineTitle;
  private TextView txtTitle;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, because Android refuses window features requested after
    // content has been set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.avt_base_list);

    listView = (ListView) findViewById(R.id.listView);
    listView.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from whatever adapter is set, so its type depends on the adapter given to
        // setListSectionAdapter.
        ListView lv = (ListView) parent;
        Object item = lv.getItemAtPosition(position);
        // Action 1: list item clicked, payload is { item, position }
        onActionPerform(new ActionEvent(1, new Object[] { item, position }));
      }
    });

    txtTitle = (TextView) findViewById(R.id.txtTitle);
    layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
    layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
    lineTitle = findViewById(R.id.lineTitle);

    final MyTheme theme = MyTheme.getInstance();
    layoutMain.setBackgroundColor(theme.colorBackground);
    layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorTitle));
    txtTitle.setTextColor(theme.colorTextTitle);
    lineTitle.setBackgroundColor(theme.colorTitleLine);
    listView.setDivider(MyTheme.genGradient(theme.arrColorDivider));
    // The height is in pixels, so the gradient drawable shows as a thin line between rows.
    listView.setDividerHeight(1);
  }

  @Override
  public void setTitle(CharSequence title) {
    // Also updates the custom title view, since the system title bar is hidden. Only valid after
    // onCreate has found txtTitle.
    super.setTitle(title);
    txtTitle.setText(title);
  }

  public void setListSectionAdapter(SectionedAdapter adapter) {
    listView.setAdapter(adapter);
  }

  @Override
  public void onActionPerform(ActionEvent event) {
  }

}
