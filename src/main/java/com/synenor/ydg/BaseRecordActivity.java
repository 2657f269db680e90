/*
 * Base screen for entering or editing one record: the amount, a date, a note and an optional
 * picture, with the subclass supplying the layout and the save step. onCreate binds the views and
 * listeners. setupDateWheel then ties three wheels (year, month, day) to cDate, and
 * dateWheelChangedListener keeps cDate, the day count and dateView in step as the wheels turn. The
 * doShowWheel family shows at most one panel from allWheels at a time and commits the amount
 * whenever focus leaves the amount panel. The picture flow runs from the chooser through
 * onActivityResult to a confirm dialog, then to CompressPic or GallaryPicSaver; on success these
 * replace newPic and the button thumbnail.
 */
package com.synenor.ydg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Trans;
import com.synenor.utils.Constants;
import com.synenor.ydg.input.CalcInput;
import com.dravevex.common.ModelAsyncTask;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.FileUtils;
import com.dravevex.utils.StringUtils;
import com.dravevex.utils.TimeUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import org.apache.commons.io.IOUtils;

/**
 * Subclasses supply the layout through getContentId and implement saveTrans. cDate must be set
 * before setupDateWheel runs, because both the wheel adapters and the selected items are derived
 * from it.
 */
public abstract class BaseRecordActivity extends Activity{
	
	
	
	
	protected TextView dateView;
	protected TextView moneyVeiw;
	protected CalcInput moneyInput;
	protected ImageView cameraBtn;
	protected EditText descView;
	protected Trans transObj;//要保存的模型
	
	protected int cameraBtnWidth;
	protected WheelView yearWheel;
	protected WheelView monthWheel;
	protected WheelView dayWheel;
	protected ViewGroup datePickPanel;
	protected ViewGroup moneyInputPanel;
	protected ImageView ydgSignView;
	/**
	 * Read only by showPicChooser: in edit mode, a stored picture on transObj also makes the clear
	 * option available.
	 */
	protected boolean isEditMode;
	protected ViewGroup [] allWheels; 
	/**
	 * Null when nothing was picked in this session, the clear flag after a clear, or otherwise the
	 * bare file name of a picture saved in this session. delNewPicFile deletes that file before
	 * newPic is replaced, and again on cancel.
	 */
	protected String newPic;
	private static final int CODE_GALLARY = 1001;//打开手机相册
	private static final int CODE_CAMERA = 1002;//打开照相机
	/**
	 * Called by the OK button only after moneyInput.fillFinalValue, so the amount typed in the
	 * calculator is committed first.
	 */
	protected abstract void saveTrans();
	public void cancelTrans(){
		delNewPicFile();//取消要删除刚刚拍摄或从相册选择的图片
		finish();
	}
	/**
	 * Deletes the file of a picture added in this session, if there is one.
	 */
	private void delNewPicFile(){
		if(newPic!=null&&!Constants.IMAGE_CLEAR_FLAG.equals(newPic)){
			FileUtils.delSDFile(Trans.getFullPicFileName(newPic));
		}
	}
	/**
	 * Holds the dialog returned by AndroidUtils.showPicChooser; it is assigned here but not read
	 * in this class.
	 */
	AlertDialog picChooser;
	protected String cMoney="";
	protected String cDesc="";
	
	/**
	 * The date being edited; every wheel change rewrites it, and dateView always shows its
	 * formatted value.
	 */
	protected Date cDate;
	protected OnWheelChangedListener dateWheelChangedListener=new OnWheelChangedListener(){
		
		// Parses each wheel's label by stripping its 年, 月 or 日 suffix. The month is reduced by one
		// because Calendar months start at 0, so "3月" becomes Calendar month 2.
		private void updateDateView(){
			String cYears=yearWheel.getCurrentItemObject();
			// If the year wheel has no current item, cDate is left as it is, but dateView is still
			// refreshed from it.
			if(cYears!=null){
				cYears=cYears.replace("年", "");
				Calendar c=Calendar.getInstance();
				c.setTime(cDate);
				int year=Integer.parseInt(cYears);
				c.set(Calendar.YEAR, year);
				int month=Integer.parseInt(monthWheel.getCurrentItemObject().replace("月", ""))-1;
				c.set(Calendar.MONTH,month);
				int day=Integer.parseInt(dayWheel.getCurrentItemObject().replace("日", ""));
				c.set(Calendar.DATE, day);
				cDate=c.getTime();
			}
			dateView.setText(TimeUtils.format(cDate));
		}
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// A change on the day wheel skips the day-count check and goes straight to
			// updateDateView.
			if(wheel==monthWheel||wheel==yearWheel){
				Calendar c=Calendar.getInstance();
				c.setTime(cDate);
				// The day is forced to 1 before the year or month changes. Without this, Jan 31
				// moved to February would roll into early March before the day count is read.
				c.set(Calendar.DATE,1);
				c.set(Calendar.YEAR, Integer.parseInt(yearWheel.getCurrentItemObject().replace("年", "")));
				c.set(Calendar.MONTH, Integer.parseInt(monthWheel.getCurrentItemObject().replace("月", ""))-1);
				int newdays=TimeUtils.howManyDaysOfMonth(c.getTime());
				int olddays=dayWheel.getAdapter().getItemsCount();
				// Example: moving from a 31-day month to a 30-day month gives newdays 30 against
				// olddays 31, so the day wheel gets a new 30-item adapter.
				if(newdays!=olddays){
					// The listener is detached while the adapter is swapped and the day is
					// recalculated, then reattached before the new day is selected.
					dayWheel.removeChangingListener(dateWheelChangedListener);
					dayWheel.setAdapter(CacheManager.getDayWheelAdapter(newdays));
					c.set(Calendar.DATE, Math.min(TimeUtils.getDayOfMonth(cDate), newdays));//不能用范围最大限制：比如cDate是用户从数据库取出来的历史日期3月31日，而newdays现在是2月28，那就悲剧了，结果直接跳成了3月2日
					dayWheel.addChangingListener(dateWheelChangedListener);
					// Continuing the example in the comment above, with cDate on the 31st and a
					// 30-day month: min(31, 30) selects "30日".
					dayWheel.setCurrentItemObject(new StringBuilder().append(TimeUtils.getDayOfMonth(c.getTime())).append("日").toString(),true);
				}
			}
			updateDateView();
		}
		
	};
	/**
	 * The camera button also commits the amount before opening the chooser, so a value typed but
	 * not yet committed is not lost behind the dialog.
	 */
	protected View.OnClickListener BtnClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.cancelBtn:
				cancelTrans();
				break;
			case R.id.okBtn:
				//转储
				moneyInput.fillFinalValue();
				 saveTrans();
				break;
			case R.id.cameraBtn:
				moneyInput.fillFinalValue();
				showPicChooser();
				break;
			}
		}
		
	};
	
	/**
	 * Adapters are set before items are selected, and the day adapter is sized to cDate's month.
	 * The listeners are added last, so the initial selections do not run onChanged.
	 */
	protected void setupDateWheel(){
		int year=TimeUtils.getYear(cDate);
		yearWheel.setAdapter(CacheManager.getYearWheelAdapter(year));
		int month=TimeUtils.getChineseMonth(cDate);
		monthWheel.setAdapter(CacheManager.getMonthWheelAdapter());
		int day=TimeUtils.getDayOfMonth(cDate);
		dayWheel.setAdapter(CacheManager.getDayWheelAdapter(TimeUtils.howManyDaysOfMonth(cDate)));
		dayWheel.setCurrentItemObject(new StringBuilder().append(day).append("日").toString());
		monthWheel.setCurrentItemObject(new StringBuilder().append(month).append("月").toString());
		yearWheel.setCurrentItemObject(new StringBuilder().append(year).append("年").toString());
		yearWheel.addChangingListener(dateWheelChangedListener);
		monthWheel.addChangingListener(dateWheelChangedListener);
		dayWheel.addChangingListener(dateWheelChangedListener);
	}
	/**
	 * Defaults to hiding the soft keyboard.
	 */
	protected void showWheel(ViewGroup wheelpanel){
		showWheel(wheelpanel,true);
	}
	
	/**
	 * A null target hides every panel. If the target is already visible the call returns early, so
	 * tapping its control again does not close it.
	 */
	protected void doShowWheel(ViewGroup wheelpanel){
		if(wheelpanel!=moneyInputPanel){
			moneyInput.fillFinalValue();
		}
		if(wheelpanel!=null&&wheelpanel.getVisibility()==View.VISIBLE){
			return;//本来就this可见.不隐藏
		}
		// Null entries in allWheels are skipped. Only the target is made visible; any other panel
		// that is not already GONE is set to GONE.
		for(ViewGroup view:allWheels){
			if(view!=null){
				if(wheelpanel==view){
					view.setVisibility(View.VISIBLE);
				}else{
					if(view.getVisibility()!=View.GONE){//本来就this隐藏的不做处理
						view.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	/**
	 * Hiding the keyboard also hides the note cursor and restores the note hint.
	 */
	protected void showWheel(ViewGroup wheelpanel,boolean hideKeyboard){
		if(hideKeyboard){
			AndroidUtils.hideKeyboard(this);
			descViewCursorControl(true,false);
		}
		doShowWheel(wheelpanel);
		
	}
	
	protected void hideAllWheel(){
		showWheel(null,true);
	}
	
	protected void hideAllWheelAndNotHideKeyboard(){
		showWheel(null,false);
	}
	
	private void showPicChooser(){
		// The third option, "清除", appears when a picture was added in this session, or in edit
		// mode when the stored picture has not been cleared. The indices 0, 1 and 2 in the handler
		// follow the order of this array.
		picChooser=AndroidUtils.showPicChooser((newPic!=null&&!Constants.IMAGE_CLEAR_FLAG.equals(newPic))||(isEditMode&&transObj.hasPic()&&!Constants.IMAGE_CLEAR_FLAG.equals(newPic))?new String[]{"相机","相册","清除"}:new String[]{"相机","相册"}, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0://相机
					startSnapshot();
					break;
				case 1://相册
					startGallary();
					break;
				case 2://清除记账图片
					startClearPic();
					break;
				}
			}
		},this);
	}
	private void startGallary(){
		// Asks for a single image from the image collection, wrapped in a chooser with its own
		// title; the result returns under CODE_GALLARY.
		Intent intent = new Intent(Intent.ACTION_PICK);  
		
		intent.setType("vnd.android.cursor.dir/image");   
		 
		Intent wrapperIntent = Intent.createChooser(intent,"选择记账图片");    
		 
		startActivityForResult(wrapperIntent, CODE_GALLARY);    
	}
	private void startSnapshot(){
		// No output Uri is passed, so the camera app returns only a small bitmap under the "data"
		// extra, which onActivityResult reads.
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);    
		Bundle bundle = new Bundle();    
		intent.putExtras(bundle);   
		startActivityForResult(intent,CODE_CAMERA);    
	}
	private void startClearPic(){
		//删除原图
		delNewPicFile();
		// Setting the flag rather than null lets the chooser and the save step tell an explicit
		// clear apart from no change.
		newPic=Constants.IMAGE_CLEAR_FLAG;//标记图片已清除
		cameraBtn.setImageResource(R.drawable.ydg_camera);
	}
	/**
	 * Decodes in two passes. The first reads only the size, because with inJustDecodeBounds
	 * BitmapFactory returns null and fills outWidth and outHeight. The second subsamples by the
	 * shorter side divided by cameraBtnWidth. Example: a 600x800 image with a 100-pixel button
	 * gives inSampleSize 6, which the decoder rounds down to 4, so 150x200 is decoded.
	 */
	protected Bitmap readSmallCameraBitmap(String pifFile){
		String fileName="/sdcard/"+pifFile;
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds = true;//只读长宽，不分配内存
		Bitmap bitmap=BitmapFactory.decodeFile(fileName, options);
		//通过 minwidth和minheight 动态调整压缩比例
		int considerSampleWidth=Math.min(options.outHeight, options.outWidth);
		BitmapFactory.Options op2 = new BitmapFactory.Options();  
		//除于较小的边，则较小的边就被拉伸成button该有的宽度了,另外一个边是等比拉伸，和按钮有区别的动态拉伸
		//比如按钮是100*25，图片高*宽=200*300，那按钮只需要按宽度左右平移
		op2.inSampleSize = considerSampleWidth/cameraBtnWidth;  
		op2.inJustDecodeBounds = false;//现在要分配内存了
		bitmap = BitmapFactory.decodeFile(fileName, op2);
		return bitmap;
	}
	/**
	 * Used for an existing record. If the stored file cannot be decoded, the default camera icon
	 * is shown.
	 */
	protected void handleEditPicOnInit(){
		if(transObj.hasPic()){
			Bitmap image=readSmallCameraBitmap(transObj.getFullPicFileName());
			if(image!=null){  
		        setupCameraBtnImg(image);
		    }else{
		    	cameraBtn.setImageResource(R.drawable.ydg_camera);
			}  
		}
	}
	protected void setupCameraBtnImg(Bitmap bitmap){
		cameraBtn.setImageBitmap(bitmap);
		System.gc();
	}
	/**
	 * The new name is the current time in milliseconds plus an extension taken from the content's
	 * MIME type, with "jpeg" as the fallback. Nothing is copied unless the user confirms the
	 * dialog.
	 */
	private void confimSavePic(final Uri uri){
		final String picid=String.valueOf(System.currentTimeMillis());
		
		ContentResolver resover=getContentResolver();
		try {
			InputStream inputStream=resover.openInputStream(uri);
			// Images over 2 MiB are refused before the confirm dialog is shown. At most one byte
			// more than that is read to tell.
			long size=IOUtils.skip(inputStream, Constants.GALLAY_IMAGEZ_SIZE_LIMIT+1);
			inputStream.close();
			if(size>Constants.GALLAY_IMAGEZ_SIZE_LIMIT){
				AndroidUtils.alert("图片大小不能超过2M", this);
				return;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		final String fileName=new StringBuilder().append(picid).append(".").append(AndroidUtils.getImageFormatFromMIME(resover.getType(uri),"jpeg")).toString();
		
		AndroidUtils.showPicConfim(uri, 200, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//保存图片记录		
				System.gc();
				GallaryPicSaver saver=new GallaryPicSaver(BaseRecordActivity.this,uri);
        		saver.execute(fileName);
			}},this);
	}
	/**
	 * A camera thumbnail is always given a .jpeg name, because CompressPic re-encodes it as JPEG.
	 */
	private void confimSavePic(final Bitmap bitmap){
		final String picid=String.valueOf(System.currentTimeMillis());
		final String fileName=new StringBuilder().append(picid).append(".").append("jpeg").toString();
		
		
		AndroidUtils.showPicConfim(bitmap, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//保存图片记录
				System.gc();
				CompressPic compressor=new CompressPic(BaseRecordActivity.this,bitmap);
        		compressor.execute(fileName);
			}},this);
	}
	/**
	 * Writes the in-memory camera bitmap to the image folder as JPEG at quality 60, off the UI
	 * thread.
	 */
	class CompressPic  extends ModelAsyncTask<String,String,Boolean>{
		private Bitmap bitmap;
		private  String fileName;
		public CompressPic(Activity activity, Bitmap bitmap) {
			super(activity);
			this.bitmap=bitmap;
			msg="正在处理记账图片中，请稍候...";
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Progress is used only to carry error text from the background thread, so that it can
			// be shown as a toast on the UI thread.
			AndroidUtils.toast(bindActivity, values[0]);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			OutputStream stream=null; 
			try{
				// Stored in a field so that onPostExecute can set newPic to this name.
				fileName=params[0];
				String fullFileName="/sdcard/ydg/img/"+fileName;
				FileUtils.ensureFile(fullFileName);
				stream=new FileOutputStream(fullFileName);
				System.gc();//保存前先减内存
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
			}catch(IOException e){
				e.printStackTrace();
				publishProgress("保存图片失败，原因："+e.getMessage());
				return false;
			}finally{
				
				if(stream!=null){
					try{
						stream.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
					
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// On failure newPic keeps its previous value, so an earlier pick or the clear mark
				// stays in effect. On success a picture added earlier in this session is replaced,
				// and its file is deleted.
				delNewPicFile();
				newPic=fileName;
				setupCameraBtnImg(bitmap);
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Copies the gallery content byte for byte, with no re-encoding, to the path that
	 * Trans.getFullPicFileName gives. The thumbnail is then decoded from that copy.
	 */
	class GallaryPicSaver  extends ModelAsyncTask<String,String,Boolean>{
		private Uri uri;
		private  String fileName;
		public GallaryPicSaver(Activity activity, Uri uri) {
			super(activity);
			this.uri=uri;
			msg="正在处理记账图片中，请稍候...";
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			AndroidUtils.toast(bindActivity, values[0]);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			OutputStream stream=null; //保存拷贝图片
			InputStream inputStream=null;//读取Gallary的图片
			try{
				fileName=params[0];
				String fullFileName="/sdcard/"+Trans.getFullPicFileName(fileName);
				ContentResolver resover=getContentResolver();
				FileUtils.ensureFile(fullFileName);
				stream=new FileOutputStream(fullFileName);
				inputStream=resover.openInputStream(uri);
				IOUtils.copy(inputStream,  stream);
			}catch(Exception e){
				e.printStackTrace();
				publishProgress("读取相册图片失败!失败原因："+e.getMessage());
				return false;
			}finally{
				if(inputStream!=null){
					try{
						inputStream.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				
				if(stream!=null){
					try{
						stream.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
					
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// Same replacement rule as in CompressPic: a picture added earlier in this session
				// is deleted before newPic takes the new name.
				delNewPicFile();
				newPic=fileName;
				Bitmap bitmap=readSmallCameraBitmap(Trans.getFullPicFileName(fileName));
				setupCameraBtnImg(bitmap);
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Layout resource passed to setContentView in onCreate.
	 */
	protected abstract int getContentId();
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled camera or gallery, are ignored, so
		// newPic and the thumbnail stay as they were.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case CODE_GALLARY:
				System.gc();
				Uri uri=data.getData();
				System.gc();
				confimSavePic(uri);//图片选择确认
				break;
			case CODE_CAMERA:
				Bundle bundle =data.getExtras();    
				//缩略图信息是储存在返回的intent的data中    
				Bitmap bitmap=(Bitmap)bundle.get("data");//得到bitmap图片    
				confimSavePic(bitmap);
				break;
			}
		}
	}
	/**
	 * The cursor is shown only in touch mode. The hint changes only while the note is blank after
	 * trimming, so typed text never gets a hint set over it.
	 */
	private void descViewCursorControl(boolean showHint,boolean touchMode){
		descView.setCursorVisible(true);//首先显示录制光标，如果其它点别的按键就不会出来
		descView.setCursorVisible(touchMode);			//非触摸状态，必然隐藏光标
		//描述框没键盘值，就显示提示内容
		if(StringUtils.isBlank(StringUtils.safeTrim(descView.getText().toString()))){
			descView.setHint(showHint?"点击这里添加备注":"");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is configured before setContentView inflates the layout that subclasses
		// supply.
		AndroidUtils.noWindowTitle(this);
		AndroidUtils.noExplicityInputMethod(this);
		setContentView(getContentId());
		// This width is the target size for sampling the button thumbnail.
		this.cameraBtnWidth=AndroidUtils.dp2pix(Constants.SHOW_IMAGE_WIDTH, this);
		ydgSignView=(ImageView)findViewById(R.id.ydgSign);
		moneyVeiw=(TextView)findViewById(R.id.moneyET);
		moneyInput=(CalcInput)findViewById(R.id.moneyInput);
		moneyInput.setBindTextView(moneyVeiw);
		cameraBtn=(ImageView)findViewById(R.id.cameraBtn);
		dateView=(TextView)findViewById(R.id.dateET);
		descView=(EditText)findViewById(R.id.descET);
		yearWheel=(WheelView)findViewById(R.id.yearWheel);
		monthWheel=(WheelView)findViewById(R.id.monthWheel);
		dayWheel=(WheelView)findViewById(R.id.dayWheel);
		moneyInputPanel=(ViewGroup)findViewById(R.id.moneyInputPanel);
		datePickPanel=(ViewGroup)findViewById(R.id.datePickPanel);
		Button okBtn=(Button)findViewById(R.id.okBtn);
		Button cancelBtn=(Button)findViewById(R.id.cancelBtn);
		okBtn.setOnClickListener(BtnClickListener);
		cancelBtn.setOnClickListener(BtnClickListener);
		// Touching the note closes every panel but keeps the keyboard, and shows the cursor
		// without the hint.
		descView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              //returning true; would also block "normal" EditText input behaviour
              //like displaying the  keyboard and inserting text in general...
            	//关闭所有子菜单
            	hideAllWheelAndNotHideKeyboard();
            	descViewCursorControl(false,true);
              
              return false;
            }
          });
		// When the note loses focus, its cursor is hidden and the hint comes back if the note is
		// blank.
		descView.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus)
	        {
	        	if (!hasFocus) {
	        		descView.setCursorVisible(false);
	        		descViewCursorControl(true,false);
	        	}
	        }
	    });
		cameraBtn.setOnClickListener(BtnClickListener);
	}
	
	
	
	
  
  
  
}
