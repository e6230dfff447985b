/*
 * Lets the user pick one image from the device's MediaStore thumbnails and returns the chosen full
 * image's content URI as the activity result. loadAllImages queries the mini thumbnails once,
 * fills two index-aligned ID lists and attaches ImageAdapter to the grid. Tapping a cell toggles
 * selectedIndex and redraws the grid so that only one cell shows a check mark. confirm turns the
 * selected position into a Media URI and finishes.
 */
package com.bririrex.qinmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bririrex.views.CustomToast;
import com.bririrex.views.NavigationBar;

import java.util.ArrayList;

public class ImageListActivity extends BaseActivity {
	GridView gridView;
	ArrayList<String> thumbnailIds,imageIds;
	NavigationBar navigationBar;
	ImageAdapter imageAdapter;
	TextView textView;
	/**
	 * Grid position of the chosen image, or -1 when nothing is selected; confirm refuses to finish
	 * while it is -1.
	 */
	int selectedIndex=-1;
	public static void launch(Context context){
		Intent intent=new Intent(context,ImageListActivity.class);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	void initView() {
		setContentView(R.layout.activity_image_list);
		gridView = (GridView) findViewById(R.id.image_gv);
		initNavigationBar();
		loadAllImages();
	}

	void initNavigationBar() {
		navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
		navigationBar.setLeftText(R.string.back);
		navigationBar.setCenterText("选择图片");
		navigationBar.setRightText("确定");
		navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {

			@Override
			public void onRightClick(View navi) {
				confirm();
			}

			@Override
			public void onLeftClick(View navi) {
				finish();
			}

			@Override
			public void onCenterClick(View navi) {
			}
		});
	}
	void confirm(){
		if(selectedIndex==-1){
			CustomToast.showToast("请选择图片", false, false);
			return ;
		}
		Intent intent=new Intent();
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(imageIds.get(selectedIndex)).build());
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	void loadAllImages() {
		String[] projection = { MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.DATA };
		// Only MINI_KIND thumbnails are read, so each image appears once. Rows are ordered by
		// descending _id.
		Cursor cursor = getContentResolver().query( MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Thumbnails.KIND+"=?", new String[]{String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND)},
				MediaStore.Images.Media._ID+" desc");
		thumbnailIds = new ArrayList<String>();
		imageIds = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// Both lists are filled in the same pass, so their indices stay aligned. The adapter
			// shows the thumbnail of each thumbnail ID; confirm returns the matching image ID.
			thumbnailIds.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID)));
			imageIds.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID)));
		}
		cursor.close();
		imageAdapter=new ImageAdapter();
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Tapping the selected cell again clears the selection, and tapping another moves
				// it. Taps on 3, then 3, then 5 leave selectedIndex at -1, then 5.
				if(selectedIndex==index)selectedIndex=-1;
				else selectedIndex=index;
				// Redrawing all cells is needed because the previously checked cell must hide its
				// check mark too.
				imageAdapter.notifyDataSetChanged();
			}
		});
	}
	
	
	class ImageAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return thumbnailIds.size();
		}

		@Override
		public Object getItem(int position) {
			// The click listener works from the position alone, so these placeholder values are
			// never used for selection.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View contentView, ViewGroup parent) {
			// Recycled cells are reused, so the image and check-mark visibility are reset on every
			// call.
			if(contentView==null)
			contentView=LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_system_image, parent,false);
			ImageView img=(ImageView)contentView.findViewById(R.id.sys_img);
			Uri uri=MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().appendPath(thumbnailIds.get(index)).build();
			// Picasso loads the thumbnail off the main thread and scales it to 80x100 px.
			Picasso.with(parent.getContext()).load(uri).resize(80,100).into(img);
			// Both branches set the check mark, because a recycled cell may still show the mark
			// from its old position.
			if(index==selectedIndex){
				contentView.findViewById(R.id.check_img).setVisibility(View.VISIBLE);
			}else{
				contentView.findViewById(R.id.check_img).setVisibility(View.GONE);
			}
			return contentView;
		}
		
	}
}
