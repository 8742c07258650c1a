/*
 * Browses SD-card folders to export favorite bookmarks to, or import them from, a JSON backup
 * named favorite.bak. The current folder is a stack of names in lstDir that starts at QuickManga.
 * Tapping a folder pushes its name, tapping "..." pops one, and each change reloads the list
 * through showFolder. In export mode the button writes every stored bookmark to the current
 * folder, asking before it overwrites. In import mode the button is hidden, and tapping a .bak
 * file inserts its bookmarks and reloads ListFavoriteActivity.
 */
package com.fentalix.mg.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norravia.app.mg.ListFavoriteActivity;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.service.SDCardMng;
import com.fentalix.mg.sql.BookmarkMng;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileBrowserDialog extends Dialog implements View.OnClickListener{
	private TextView txtTitle;	
	private Button btnExport;
	private ListView listView;
	private SiteItemAdapter adapter;
	private Activity activity;
	/**
	 * Holds folder names from the root down; getCurrentPath joins them into the path used by
	 * showFolder and the file operations.
	 */
	private List<String> lstDir = new ArrayList<String>();
	/**
	 * Name of the pseudo-entry at the top of every listing that moves up one folder.
	 */
	private final String FOLDER_UP = "...";
	private final String FILE_BACKUP = "favorite.bak";
	private int mode;
	
	public final static int MODE_EXPORT = 1;
	public final static int MODE_IMPORT = 2;
	
	public FileBrowserDialog(Context context, String title, int mode) {
		super(context);
		this.mode = mode;
		activity = (Activity) context;			
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_file_open);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		
		btnExport = (Button) findViewById(R.id.btnExport);
		btnExport.setOnClickListener(this);		
		
		// Import has no button action: the user picks a file by tapping it in the list.
		if (mode == MODE_IMPORT){
			btnExport.setVisibility(View.GONE);
		}
		
		listView = (ListView) findViewById(R.id.lsvContent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        ListView lv = (ListView) parent;
		        Object item = lv.getItemAtPosition(position);		        
		        
		        try{
		        	File file = (File) item;		        	
		        	// The "..." name is tested before isDirectory, so the up entry is never
		        	// entered as a folder. Popping is allowed while any name remains, so even the
		        	// root QuickManga can be popped, which leaves an empty path.
		        	if (file.getName().equals(FOLDER_UP)){
		        		if (lstDir.size() > 0){
		        			lstDir.remove(lstDir.size() -1);
		        			showFolder(getCurrentPath());
		        		}
		        	}else if (file.isDirectory()){
		        		lstDir.add(file.getName());
		        		showFolder(getCurrentPath());
		        	}else if (file.isFile() && mode == MODE_IMPORT){
		        		try{		        			
		        			SDCardMng sdMng = new SDCardMng();
		        			
		        			String filePath = getCurrentPath() + File.separator + file.getName(); 
		        			String json = sdMng.readTextFile(filePath);
		        			
		        			// The file must hold a JSON array of objects with the keys
		        			// saveAllCurrentBookmarks writes. A missing key or a bad value throws
		        			// and is shown in the error box. Bookmarks already inserted from
		        			// earlier entries stay stored.
		        			JSONArray jsonArr = new JSONArray(json);
		        			
		        			for (int i = 0; i < jsonArr.length(); i ++){
		        				JSONObject jsonObj = jsonArr.getJSONObject(i);
		        				Bookmark bm = new Bookmark();
		        				bm.setMangaTitle(jsonObj.getString("title"));
		        				bm.setMangaLink(jsonObj.getString("link"));
		        				bm.setChapterIdx(jsonObj.getInt("chap_idx"));
		        				bm.setPageIdx(jsonObj.getInt("page_idx"));
		        				bm.setTotalChapter(jsonObj.getInt("total_chaps"));
		        				bm.setSiteId(jsonObj.getInt("site_id"));
		        				bm.setCompletedStatus(jsonObj.getInt("completed"));
		        				
		        				BookmarkMng.getInstance().insertBookmark(activity, bm);
		        			}
		        			
		        			// The count is the number of entries read; a 12-element array shows
		        			// "(12 mangas)".
		        			showMessageBox("Info", "Import bookmarks successfully (" + jsonArr.length() + " mangas)");
		        			FileBrowserDialog.this.dismiss();
		        			((ListFavoriteActivity)activity).loadBookmark();
		        		}catch (Exception ex){
		        			ex.printStackTrace();
	        				showMessageBox("Error", "Error importing favorites:" + ex.getMessage());
		        		}
		        	}
		        }catch(Exception ex){
		        	ex.printStackTrace();
		        }
			}				
		});
		
		adapter = new SiteItemAdapter(getContext(), R.layout.li_ad, new ArrayList<File>());
		listView.setAdapter(adapter);
		listView.setDividerHeight(1);		
		// The browser always opens at QuickManga, and with this single entry the path is
		// "QuickManga/" where the separator is "/".
		lstDir.add("QuickManga");		
		showFolder(getCurrentPath());		
	}
	
	private String getCurrentPath(){
		// Every name is followed by the separator, so a non-empty stack always gives a trailing
		// one and FILE_BACKUP can be appended directly. For example, [QuickManga, backup] gives
		// "QuickManga/backup/".
		String ret = "";
		for (String folder: lstDir){
			ret += folder + File.separator; 			
		}
		return ret;
	}
	
	public void showFolder(String path){
		// The list is rebuilt from scratch: first the up entry, then the children that pass the
		// filter, which keeps folders and files ending in .bak.
		adapter.clear();
		adapter.add(new File("", FOLDER_UP));
		SysUtil.log("------------ open dir:" + path);
		SDCardMng sdMng = new SDCardMng();
		List<File> lstFile = sdMng.getListChildFile(path, true, new FileFilter() {			
			@Override
			public boolean accept(File f) {
				return (f.isDirectory() || (f.isFile() && f.getName().endsWith(".bak")));
			}
		});
		for (File f: lstFile){
			adapter.add(f);
		}
		
		// The title shows where the next action applies: the target file in export mode, or the
		// current folder in import mode.
		if (mode == MODE_EXPORT){
			txtTitle.setText("Export favorites to:\nSDCard/" + path + FILE_BACKUP);	
		}else{
			txtTitle.setText("Select favorite file (" + FILE_BACKUP + ") to import\nCurrent Location:\nSDCard/" + path);
		}
	}
	
	public void setTextTitle(String title){
		txtTitle.setText(title);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnExport){//Save all bookmarks to a file
			
			//Ask before overwriting an existing backup file
			final String fileSave = getCurrentPath() + FILE_BACKUP;
			SDCardMng sdMng = new SDCardMng();
			
			// When favorite.bak already exists in this folder, saving waits for Yes, and No leaves
			// the file as it is.
			if (sdMng.isFileExisted(fileSave)){
				new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Confirm")
				.setMessage("File " + fileSave + " existed. Overwrite?")
				.setNegativeButton("No", null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveAllCurrentBookmarks(fileSave);						
					}
				}).show();
			}else{
				saveAllCurrentBookmarks(fileSave);
			}
		}
	}
	
	private void saveAllCurrentBookmarks(String filePath){
		try{
			List<Bookmark> lstBm = BookmarkMng.getInstance().getListBookmark(activity);
			// With no stored bookmarks, nothing is written, no message appears and the dialog
			// stays open.
			if (lstBm != null && lstBm.size() != 0){
				JSONArray arrJson = new JSONArray();
				for(Bookmark bm : lstBm){
					JSONObject objBm = new JSONObject();
					objBm.put("site_id", bm.getSiteId());
					objBm.put("link", bm.getMangaLink());
					objBm.put("chap_idx", bm.getChapterIdx());
					objBm.put("page_idx", bm.getPageIdx());
					objBm.put("total_chaps", bm.getTotalChapter());
					objBm.put("title", bm.getMangaTitle());
					objBm.put("completed", bm.getCompletedStatus());
					arrJson.put(objBm);
				} 
				String data = arrJson.toString();
				SDCardMng sdMng = new SDCardMng();
				sdMng.makeDirs(getCurrentPath());
				sdMng.writeTextFile(data, filePath);
				showMessageBox("Info", "Export favorites successfully (" + lstBm.size() + " mangas)");
				// Only a completed write reaches dismiss; after any exception the dialog stays
				// open behind the error box.
				this.dismiss();
			}
		}catch (Exception ex){
			ex.printStackTrace();
			showMessageBox("Error", "Error exporting favorites:" + ex.getMessage());
		}
	}
	
	private void showMessageBox(String title, String message){
		new AlertDialog.Builder(getContext())	
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}
	
	class SiteItemAdapter extends ArrayAdapter<File>
	{
		private LayoutInflater vi;					
				
		public SiteItemAdapter(Context context, int viewResId, List<File> listSite) {
			super(context, viewResId, listSite);	        
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			File file = getItem(position);
						
			if (convertView == null) {
				convertView = vi.inflate(R.layout.li_file, null);
				
				holder = new ViewHolder();
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);				
				holder.imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);								
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.txtTitle.setText(file.getName());
			// Icons follow the same checks as the click handler: the up entry gets no icon,
			// folders get the folder icon, and all other entries, the .bak files, get the file
			// icon.
			if (file.getName().equals(FOLDER_UP)){
				holder.imgIcon.setImageBitmap(null);
			}else if (file.isDirectory()){
				holder.imgIcon.setImageResource(R.drawable.icon_folder);
			}else{
				holder.imgIcon.setImageResource(R.drawable.icon_file);
			}
			return convertView;
		}

		class ViewHolder {
			public TextView txtTitle;			
			public ImageView imgIcon;
		}
	}
}
