/*
 * Drives a fan controller board over a Bluetooth RFCOMM link from one screen. It first starts
 * Find_BT_Address to get a device address, then connects, checks the board's reply and reads back
 * its speed, wind, timer and run state to set the widgets. Every command is a two-byte frame,
 * built as a command base plus a value and written to out8051; a read request gets one reply byte
 * from in8051. Clicks and the speed bar write frames on the UI thread. A Myrunnable worker,
 * started when the fan is set running, polls the board every half second and posts to UiHandler,
 * which redraws from the shared fields. Both threads read from one input stream, so the save
 * action stops the worker before it reads its own reply.
 */
package hk.com.torsadex.appfanctrl_30w;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

public class AppFanCtrl extends Activity 
{
	private BluetoothAdapter bluetoothAdapter;	
	private BluetoothSocket socket8051;
	private String btAddress;
	/**
	 * Mirrors of the board's state. The Tr fields hold the shutdown time last sent, and the
	 * TimerRe fields the remaining time polled back. ProRunStop, Subprogress, WindStyle and
	 * Connect_Stage hold the single bytes last read or sent; a read stores -1 when the stream has
	 * ended.
	 */
	private int TrSec,TrMin,TrHr,TrOnOff,TimerReSec,TimerReMin,TimerReHr,ProRunStop,Subprogress,WindStyle,Connect_Stage;	
	/**
	 * The Bluetooth Serial Port Profile UUID, which the RFCOMM socket is opened against.
	 */
	private final UUID UUID8051 = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BufferedOutputStream out8051;
	private BufferedInputStream in8051;
	private ImageView imgPwr,imgTr,imgBye,imgWind,imgSave;
	byte[] sendBuf;																					// 送資料陣列
	byte[] result;																					// 收到值陣列_只有一個元素
	MediaPlayer overheat_sound;

	protected static final int FINDBTACTIVITY = 0x01;										        // 搜尋BT模組Activity_常數
	/**
	 * Handshake reply that marks the expected board; any other byte hides the power button.
	 */
	protected static final int Fan30w = 0x02; 
	/**
	 * Wind style codes. Each is the value byte of a 0x07 frame, the byte the board reports back,
	 * and a state of imgWind_count.
	 */
	protected static final int naturalWind_S = 0x02;
	protected static final int naturalWind_M = 0x03;
	protected static final int naturalWind_L = 0x04;
	protected static final int standWind = 0x01;
	/**
	 * Value byte of the handshake frame, which is sent as 0x7E1E.
	 */
	protected static final int confirm = 0x1E;
	/**
	 * Timer codes: 0x401 stops and 0x402 starts the shutdown timer, and the polled TrOnOff is
	 * compared with them.
	 */
	protected static final int trStop = 0x01;
	protected static final int trStart = 0x02;
	/**
	 * Run codes for 0x05 frames; they are also the two states of imgPwr_count.
	 */
	protected static final int proStop = 0x01;
	protected static final int proRun = 0x02;
	protected static final int wEp_suc = 0x01;								//  登入 EEPROM 成功
	protected static final int wEp_err = 0x02;								//  登入 EEPROM 失敗
	private int wEpChk = 0;													//  0=未登入EEPROM完成
	/**
	 * Highest heat-sink reading seen since start, shown in the debug text.
	 */
	private int MaxHS_Temp = 0; 
	/**
	 * Heat-sink reading at or above which the overheat alarm fires.
	 */
	private int DfOverHeat = 80;
	protected static final int connect_fail = 0x20;
	/**
	 * Set to 1 after the first overheat alarm and never cleared, so the alarm shows once per
	 * activity.
	 */
	private int warn_count = 0; 																            
	/**
	 * High byte 0x7F marks a read request and the low byte picks the item; for example,
	 * 0x7F00+rHeatSinkTemp gives the frame {0x7F,0x09}.
	 */
	int fut_getdata = 0x7F00;
	/**
	 * High byte 0x7E marks the connection check.
	 */
	int fut_ck_connect = 0x7E00;
	/**
	 * Write command bases: the high byte is the command and the value is added into the low byte,
	 * so values must stay within 0 to 255 to keep the frame at two bytes.
	 */
	int wTrSec     = 0x100;													//  設定 開關時間-秒
	int wTrMin     = 0x200;													//  設定 開關時間-分
	int wTrHr      = 0x300;													//  設定 開關時間-時
	int wTrOnOff   = 0x400;                                                 //  設定 開關時間-有無
	int wProRunStop= 0x500;													//  設定 開始與停
	int wSubprogress = 0x600;                                               //  設定 扇速度 0~100%
	int wWindStyle = 0x700;                                                 //  設定風速 - 標準風/自然風L/自然風M/自然風H
	int sEeporm = 0x08;                                                     //  資料寫入Eeporm
	/**
	 * Item selectors added to fut_getdata; the board answers each one with one byte.
	 */
	int rTimerReSec = 0x01;
	int rTimerReMin = 0x02;
	int rTimerReHr = 0x03;
	int rTrOnOff = 0x04;
	int rProRunStop = 0x05;
	int rSubprogress = 0x06;
	int rWindStyle = 0x07;
	int rHeatSinkTemp = 0x09;
	int rHi_Data = 0x0A;
	int rLo_Data = 0x0B;
	private int Hi_Data,Lo_Data,HeatSinkTemp;
	String read_ok = null;
	/**
	 * Rotation step of the poller: 0 before the first round, then 20 to 26.
	 */
	int serial_count = 0;
	/**
	 * Which power action the next click sends; it starts at stop, so the first click sends run.
	 */
	int imgPwr_count = proStop;
	/**
	 * Step of the shutdown timer cycle, from 1 to 18; 1 means the timer is off.
	 */
	int imgTr_count = 1;
	int imgWind_count = standWind;
	/**
	 * Counts long clicks on the connect label, which toggle the debug text.
	 */
	int longclick_count =0;                                                       
	TextView txtConnect,txtShowaddr,txtTimerTitle,txtTimerRemain,txtWind;
	// ---SeekBar---
	private SeekBar mSeekBar = null;
	TextView mTxtSeekBarPosCurr;
	
	/**
	 * Static so the worker can post to it; it is created in onCreate, which must therefore run
	 * before any worker starts.
	 */
	public static UiHandler handler;
	/**
	 * The current poller, or null before the first start.
	 */
	private Thread thread;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appfanctrl);
			// Created here on the UI thread, so its messages are handled on that thread.
			handler = new UiHandler();
			overheat_sound = MediaPlayer.create(this,R.raw.overheat_sound);
			findId();
			setListeners();
			// The connection is set up only in onActivityResult, once the picker returns an
			// address; until then the streams are null.
			Intent intent = new Intent();
			intent.setClass(AppFanCtrl.this, Find_BT_Address.class);
			startActivityForResult(intent, FINDBTACTIVITY);
	}
	/**
	 * One shared listener serves all five images, told apart by view id in onClick; findId must
	 * have run first.
	 */
	private void setListeners() 
	{
		imgPwr.setOnClickListener(ImgListener);
		imgTr.setOnClickListener(ImgListener);
		imgBye.setOnClickListener(ImgListener);
		imgWind.setOnClickListener(ImgListener);
		imgSave.setOnClickListener(ImgListener);
		mSeekBar.setOnSeekBarChangeListener(seekBarOnSeekBarChange);
		txtConnect.setOnLongClickListener(longClickListener);
	}

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() 
	{ 
		public boolean onLongClick(View v) 
		{ 
			// The fourth long click (count 3) shows txtShowaddr and the fifth hides it; after that
			// the count only grows and the label stays hidden. Returning false leaves the event
			// unconsumed.
			if(longclick_count == 3)
			{txtShowaddr.setVisibility(View.VISIBLE);longclick_count++;}
			else if(longclick_count == 4)
			{txtShowaddr.setVisibility(View.INVISIBLE);longclick_count++;}
			else{longclick_count++;}		
			Toast.makeText(AppFanCtrl.this,String.valueOf(longclick_count),Toast.LENGTH_SHORT).show(); 
			return false; 
		}
	}; 

	private View.OnClickListener ImgListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
	        switch(v.getId()) 
	        {   
	            case R.id.imgPwr: 
	            	// imgPwr_count chooses the frame: proStop sends run (0x502) and starts
	            	// polling, while proRun sends stop (0x501) and stops polling.
	            	switch(imgPwr_count)
	            	{	            	
	            		case proStop:
	            			try 
	            			{
								// 0x500+0x02 = 0x502 gives {0x05,0x02}. A write error leaves the
								// UI state as it is.
								sendBuf = BigInteger.valueOf(wProRunStop+proRun).toByteArray();   // 開始
								out8051.write(sendBuf); 
								out8051.flush(); 
							} catch (IOException e)
								{break;}
	            			imgPwr.setImageResource(R.drawable.but_pwr_off);	            			
	            			imgPwr_count=proRun;
	            			ProRunStop = proRun;
	            			// The timer button is locked while the fan runs, so timer frames are
	            			// only sent while it is stopped.
	            			imgTr.setClickable(false);
	            			runMyrunnable();// 開始接收資料  	            				            		
	            			break;	            			
	            		case proRun:
	            			try 
	            			{
								sendBuf = BigInteger.valueOf(wProRunStop+proStop).toByteArray();   // 停止
								out8051.write(sendBuf); 
								out8051.flush(); 
							} catch (IOException e)
								{break;}
	            			imgPwr.setImageResource(R.drawable.but_pwr_on);  	            			 
	            			imgPwr_count=proStop;
	            			ProRunStop = proStop;
	            			imgTr.setClickable(true);
	            			stopMyrunnable();
	            			break;
	            	}    //  switch(imgPwr_count)	                                        
	                break;
	                
	            case R.id.imgWind: 
	            	// Each click steps standard, light, medium, strong, then back to standard,
	            	// sending the next code before changing the image and text; a write error
	            	// leaves the step unchanged.
	            	switch(imgWind_count)
	            	{
	            		case standWind:
	            			try 
	            			{
								sendBuf = BigInteger.valueOf(wWindStyle+naturalWind_S).toByteArray();   //  風速 自然風S
								out8051.write(sendBuf); 
								out8051.flush(); 
							} catch (IOException e)
								{break;}
	            			imgWind.setImageResource(R.drawable.natural_wind); 
	            			txtWind.setText("自然風_輕");
	            			txtWind.setTextColor(Color.rgb(49,196,110));
	            			imgWind_count = naturalWind_S;
	            			WindStyle = naturalWind_S;
	            			break;	   
	            		case naturalWind_S:
	            			try 
	            			{
								sendBuf = BigInteger.valueOf(wWindStyle+naturalWind_M).toByteArray();   //  風速 自然風M
								out8051.write(sendBuf); 
								out8051.flush(); 
							} catch (IOException e)
								{break;}
	            			imgWind.setImageResource(R.drawable.natural_wind);    
	            			txtWind.setText("自然風_適");
	            			txtWind.setTextColor(Color.rgb(245,130,7));
	            			imgWind_count = naturalWind_M;
	            			WindStyle = naturalWind_M;
	            			break;	            		
	            		case naturalWind_M:
	            			try 
	            			{
								sendBuf = BigInteger.valueOf(wWindStyle+naturalWind_L).toByteArray();   //  風速 自然風L
								out8051.write(sendBuf); 
								out8051.flush(); 
							} catch (IOException e)
								{break;}
	            			imgWind.setImageResource(R.drawable.natural_wind);      
	            			txtWind.setText("自然風_強");
	            			txtWind.setTextColor(Color.rgb(250,5,34));
	            			imgWind_count = naturalWind_L;
	            			WindStyle = naturalWind_L;
	            			break;	      
	            		case naturalWind_L:
	            			try 
	            			{
								sendBuf = BigInteger.valueOf(wWindStyle+standWind).toByteArray();   //  風速 標準風
								out8051.write(sendBuf); 
								out8051.flush(); 
							} catch (IOException e)
								{break;}
	            			imgWind.setImageResource(R.drawable.stand_wind);        
	            			txtWind.setText("標準風");
	            			txtWind.setTextColor(Color.rgb(7,175,245));
	            			imgWind_count = standWind;
	            			WindStyle = standWind;
	            			// Back on standard wind, the current speed is sent again; for example,
	            			// Subprogress 45 gives 0x62D, which is {0x06,0x2D}.
	            			try 
	            			{
								sendBuf = BigInteger.valueOf(wSubprogress+Subprogress).toByteArray();   //  扇片速度多少
								out8051.write(sendBuf); 
								out8051.flush(); 
							} catch (IOException e)
								{}
	            			break;	

	            	}    //  switch(imgWind_count) 		            		
	                break;
	                
	            case R.id.imgBye:
	            		// Turns Bluetooth off for the whole device, then ends the process without
	            		// going through onDestroy.
	            		bluetoothAdapter.disable();
	            		android.os.Process.killProcess(android.os.Process.myPid());                      	                       
	            	break;
	            	
	            case R.id.imgTr:
	            	// Seconds are always sent as 0; only hours and minutes vary.
	            	TrSec=0;
	            	// imgTr_count steps through 18 states. State 1 turns the timer on at 30 min,
	            	// states 2 to 10 add half an hour each up to 5 h, and states 11 to 17 add an
	            	// hour each up to 12 h. State 18 turns it off and returns to 1.
	            	switch(imgTr_count)
	            	{
	            		case 1:

	            			// The time is written before the start frame, so the board gets the
	            			// duration first.
	            			TrMin=30;TrHr=0;imgTr.setImageResource(R.drawable.timer_on);imgTr_count++;TrOnOff=trStart;
	            			write_imgTr();
	            			txtTimerRemain.setVisibility(View.VISIBLE);
	            	    		try 
	            	    		{
	            	    			sendBuf = BigInteger.valueOf(wTrOnOff+trStart).toByteArray();   // Start=02
	            	    			out8051.write(sendBuf); 
	            	    			out8051.flush(); 
	            			    } catch (IOException e)
	            			    	{}
	            			break;            	
	            			
	            		case 2:TrMin=0;TrHr=1;imgTr_count++;write_imgTr(); break;
	            		case 3:TrMin=30;TrHr=1;imgTr_count++;write_imgTr();break;
	            		case 4:TrMin=0;TrHr=2;imgTr_count++;write_imgTr();break;
	            		case 5:TrMin=30;TrHr=2;imgTr_count++;write_imgTr();break;
	            		case 6:TrMin=0;TrHr=3;imgTr_count++;write_imgTr();break;
	            		case 7:TrMin=30;TrHr=3;imgTr_count++;write_imgTr();break;
	            		case 8:TrMin=0;TrHr=4;imgTr_count++;write_imgTr();break;
	            		case 9:TrMin=30;TrHr=4;imgTr_count++;write_imgTr();break;
	            		case 10:TrMin=0;TrHr=5;imgTr_count++;write_imgTr();break;

	            		case 11:TrMin=0;TrHr=6;imgTr_count++;write_imgTr();break;
	            		case 12:TrMin=0;TrHr=7;imgTr_count++;write_imgTr();break;
	            		case 13:TrMin=0;TrHr=8;imgTr_count++;write_imgTr();break;
	            		case 14:TrMin=0;TrHr=9;imgTr_count++;write_imgTr();break;
	            		case 15:TrMin=0;TrHr=10;imgTr_count++;write_imgTr();break;
	            		case 16:TrMin=0;TrHr=11;imgTr_count++;write_imgTr();break;
	            		case 17:TrMin=0;TrHr=12;imgTr_count++;write_imgTr();break;

	            		    			
		    			// Clears the time to 0:00 locally; only the stop frame is sent, not the
		    			// zeroed time.
		    			case 18:TrMin=0;TrHr=0;imgTr.setImageResource(R.drawable.timer_off);imgTr_count=1;
		    			try 
	    				{
	    			    	sendBuf = BigInteger.valueOf(wTrOnOff+trStop).toByteArray();   // Stop=01
	    			    	out8051.write(sendBuf); 
	    			    	out8051.flush(); 
	    			    } 
			    		catch (IOException e)
	    				{}
	    			    TrOnOff=trStop;
	    			    txtTimerRemain.setVisibility(View.INVISIBLE); 
		    			break;

	            }    //  switch(imgTr_count)                   
	                break;

	          case R.id.imgSave:
	        	  // The worker is stopped first so it cannot take the save reply byte off the
	        	  // shared input stream; it is restarted afterwards whatever the power state.
	        	  stopMyrunnable();
	        	  try {
				    	// 0x7F08 asks the board to store its settings in EEPROM.
				    	sendBuf = BigInteger.valueOf(fut_getdata+sEeporm).toByteArray();   //登入 EEPROM
                    	out8051.write(sendBuf); 
	    			    out8051.flush(); 
	    			    // Only wEp_suc counts as saved; any other byte or an I/O error is a failure.
	    			    wEpChk=in8051.read();
	    			     } catch (IOException e)
	    					{wEpChk = wEp_err;}
	        		  Toast.makeText(AppFanCtrl.this,wEpChk == wEp_suc ? "斷電設置己保存" : "斷電設置保存失敗",Toast.LENGTH_SHORT).show(); 
	        		  runMyrunnable();	        			
	        	  		break;

	           }
	        }   //   onclick

		// Sends seconds, minutes and hours as three frames; for example, 1 h 30 min gives
		// {0x01,0x00}, {0x02,0x1E} and {0x03,0x01}. Each write fails on its own and the error is
		// ignored, then the label shows the set time.
		private void write_imgTr() 
	  	{
			try 
			{
	  			sendBuf = BigInteger.valueOf(wTrSec+TrSec).toByteArray();   //  設置時間   秒
	  			out8051.write(sendBuf); 
	  			out8051.flush(); 
				} catch (IOException e)
					{}
			try 
			{
	  			sendBuf = BigInteger.valueOf(wTrMin+TrMin).toByteArray();   //  設置時間   分
	  			out8051.write(sendBuf); 
	  			out8051.flush(); 
				} catch (IOException e)
					{}
			try 
			{
	  			sendBuf = BigInteger.valueOf(wTrHr+TrHr).toByteArray();   //  設置時間   時
	  			out8051.write(sendBuf); 
	  			out8051.flush(); 
				} catch (IOException e)
					{}           		
            txtTimerTitle.setText("自動關機設定時間");
            
            txtTimerRemain.setText(String.valueOf(TrHr)+"小時"+" : "+String.valueOf(TrMin)
    				      + "分");            			            
		} 
    };    
      
	// -------------------接收SeekBar-------------------
    private SeekBar.OnSeekBarChangeListener seekBarOnSeekBarChange = new SeekBar.OnSeekBarChangeListener()
    {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
		{
			// Called for user drags and for setProgress from the handler alike. fromUser is not
			// checked, so every change sends a speed frame; for example, 70 % gives 0x646.
			mTxtSeekBarPosCurr.setText("風扇速度   : " + Integer.toString(seekBar.getProgress()) + "%");		
			Subprogress = seekBar.getProgress();
			try 
			{
    			sendBuf = BigInteger.valueOf(wSubprogress+Subprogress).toByteArray();   //  設定 扇速度
    			out8051.write(sendBuf); 
				out8051.flush(); 
	    		} 
	    	catch (IOException e)
	    	{}
		}
		// 觸控SeekBar時
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		// 放開SeekBar時
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
    };	    
//-----------------------------------------------------------------------				
	    
	private void findId() 
	{
		// Must run before setListeners, which uses these views.
		mSeekBar = findViewById(R.id.seekBar); 
		mTxtSeekBarPosCurr = findViewById(R.id.txtSeekBarPosCurr);  	 
		txtShowaddr = this.findViewById(R.id.txtShowaddr); 	
		txtConnect = this.findViewById(R.id.txtConnect); 
		txtTimerTitle = this.findViewById(R.id.txtTimerTitle);
 		txtTimerRemain = this.findViewById(R.id.txtTimerRemain);
		txtWind = this.findViewById(R.id.txtWind);
		imgPwr =   this.findViewById(R.id.imgPwr);
		imgTr =   this.findViewById(R.id.imgTr);
		imgBye =   this.findViewById(R.id.imgBye);
		imgWind =   this.findViewById(R.id.imgWind);	
		imgSave =   this.findViewById(R.id.imgSave);	
	}
	/**
	 * Stops the worker that runs, if any, then starts a new one, so that one polls at most.
	 */
	private void runMyrunnable() 
	{
		stopMyrunnable();
		thread = new Thread(new Myrunnable());
		thread.start();
		
	}
	/**
	 * Interrupts repeatedly until the worker has left run(). The worker exits only through its
	 * sleep, which throws once the interrupt is seen, so this blocks the caller until then.
	 */
	private void stopMyrunnable() 
	{
		if(thread != null) 
		{
			while (thread.isAlive()) 
			{
				thread.interrupt();
			}
		}
	}

	/**
	 * Closes the socket first, so that a read the worker blocks in ends, then stops the worker.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try {if(socket8051 != null) socket8051.close();} catch (IOException e) {}
		stopMyrunnable();
	}

	// 收到BT位址後要執行的動作
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);  
		if (requestCode == FINDBTACTIVITY) 
		{   
			// Any other result leaves the socket and streams unset, so the panel closes.
			if (resultCode == RESULT_OK) 
			{
				// The picker returns the address under the key "STR".
				Bundle extras = data.getExtras();
				btAddress = extras.getString("STR");   // 搜尋子系的藍牙位址
					txtShowaddr.setText(btAddress);        
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();   // 取得藍芽設備 
		        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(btAddress); // 表示遠端的藍牙裝置
				try 
				{
						socket8051 = device.createRfcommSocketToServiceRecord(UUID8051);  
				        socket8051.connect();
					    out8051 = new BufferedOutputStream(socket8051.getOutputStream());   // 要求并取得服务器的读取与传送之讯息
					    in8051 = new BufferedInputStream(socket8051.getInputStream());
					    	// Handshake frame 0x7E1E; the reply byte is kept in Connect_Stage.
					    	sendBuf = BigInteger.valueOf(fut_ck_connect+confirm).toByteArray(); // 確認8051 Boot id.= confirm=0x1E
					    	out8051.write(sendBuf); 
						    out8051.flush(); 
					Connect_Stage=in8051.read(); 
						if(Connect_Stage == Fan30w)
						{txtConnect.setText("已連接上--魔法盒");txtConnect.setTextColor(Color.rgb(0, 0, 255));txtConnect.setTextSize(18);}  // 為BT_RDY=2連接上8051
						else {imgPwr.setVisibility(View.INVISIBLE);} 
					    				    	
					    	// Each request is written and its one-byte reply read at once, in this
					    	// order, before any worker runs, so replies cannot be mixed up.
					    	sendBuf = BigInteger.valueOf(fut_getdata+rSubprogress).toByteArray();   // Subprogress ,  來將SeekBar Subporgar_bar_value 顯示
					    	out8051.write(sendBuf); 
						    out8051.flush(); 
					Subprogress=in8051.read(); mSeekBar.setProgress(Subprogress);
					mTxtSeekBarPosCurr.setText("風扇速度   : " + String.valueOf(Subprogress)+"%");
						    
		            	sendBuf = BigInteger.valueOf(fut_getdata+rWindStyle).toByteArray();   // WindStyle for imgWind
		            	out8051.write(sendBuf); 
					    out8051.flush(); 
		            WindStyle=in8051.read();
		        	// An unknown byte leaves the wind widgets and imgWind_count at their defaults.
		        	switch (WindStyle) 
				     {
				        case standWind:
				        	imgWind.setImageResource(R.drawable.stand_wind);
				        	txtWind.setText("標準風");
			            	txtWind.setTextColor(Color.rgb(7,175,245));
				        	imgWind_count = standWind;
				        	break;
				        case naturalWind_S:
				            imgWind.setImageResource(R.drawable.natural_wind); 
				            txtWind.setText("自然風_輕");
			            	txtWind.setTextColor(Color.rgb(196,242,10));
				            imgWind_count = naturalWind_S;
				            break;
				        case naturalWind_M:
				            imgWind.setImageResource(R.drawable.natural_wind);        
				            txtWind.setText("自然風_適");
				            txtWind.setTextColor(Color.rgb(31,240,55));
				            imgWind_count = naturalWind_M;
				            break;
				        case naturalWind_L:
				            imgWind.setImageResource(R.drawable.natural_wind);        
				            txtWind.setText("自然風_強");
				            txtWind.setTextColor(Color.rgb(49,196,110));
				            imgWind_count = naturalWind_L;
				            break;
		            }  // switch (WindStyle)  

					    	sendBuf = BigInteger.valueOf(fut_getdata+rTrOnOff).toByteArray();   // TrOnOff for imgTr
					    	out8051.write(sendBuf); 
						    out8051.flush(); 
					TrOnOff=in8051.read();
					    	sendBuf = BigInteger.valueOf(fut_getdata+rProRunStop).toByteArray();   // ProRunStop for imgPwr
					    	out8051.write(sendBuf); 
						    out8051.flush(); 
					ProRunStop=in8051.read();
					// Neither branch runs for any other byte, so imgPwr_count keeps its proStop
					// default.
					if(ProRunStop == proRun)
					{
						imgPwr.setImageResource(R.drawable.but_pwr_off); 
						imgPwr_count = proRun;
						imgTr.setClickable(false);                  // imgTr 不能用 , 風扇已在開始執行狀態
                		runMyrunnable();                            // 開始接收資料  
					}
					else if(ProRunStop == proStop) 
					{imgPwr.setImageResource(R.drawable.but_pwr_on);
					 imgPwr_count = proStop;
					 imgTr.setClickable(true);                      // imgTr 可以用,  風扇已在停止狀態		
					 stopMyrunnable();}

				} catch (IOException e)
					{Toast.makeText(AppFanCtrl.this,"連接失敗",Toast.LENGTH_SHORT).show(); finish();}	
				// These lines run after a failed connect too, since finish() does not return
				// early; they show whatever was read before the error.
				mSeekBar.setProgress(Subprogress);
				mTxtSeekBarPosCurr.setText("風扇速度   : " + String.valueOf(Subprogress)+"%");
				txtShowaddr.setText("serial_count="+String.valueOf(serial_count)+"/ "
			                  +"ProRunStop="+String.valueOf(ProRunStop)+"/ "
			                  +"TrOnOff="+String.valueOf(TrOnOff)+"/ "
			                  +"Subprogress="+String.valueOf(Subprogress)+"/ "
			                  +"WindStyle="+String.valueOf(WindStyle)); 					
		    }     //  resultCode == RESULT_OK
			else {finish();}
		}  //  requestCode == FINDBTACTIVITY
	}


/**
 * Polling loop. Each round asks for the remaining seconds, then one more item chosen by
 * serial_count, posts a message and sleeps 500 ms. An I/O error skips the rest of the round but
 * not the loop.
 */
public class Myrunnable implements Runnable 
{
	public void run() 
	{
		byte[] sendBuf;   // The worker's own frame, so that the UI thread's writes cannot replace it.
		// With no socket, the worker ends at once.
		if(socket8051 != null) 
		{
	    while (true) 
		{
			try 
			{		
				sendBuf = BigInteger.valueOf(fut_getdata+rTimerReSec).toByteArray();// 傳送要求   即傳送要使用的程式和取得資料
				out8051.write(sendBuf); out8051.flush(); 					        
				TimerReSec=in8051.read();						//	單片機上TimerReSec
				// 每輪除秒數外再輪流讀取一項資料
				switch(serial_count)
				{
				    // The first round reads only the seconds and then moves into the rotation.
				    case 0: serial_count = 20;
				    	break;
					// No break here, so step 20 also runs step 21: that round reads seconds,
					// TrOnOff and minutes and leaves serial_count at 22. A full rotation takes six
					// rounds, about three seconds.
					case 20: 
						sendBuf = BigInteger.valueOf(fut_getdata+rTrOnOff).toByteArray();
						out8051.write(sendBuf); out8051.flush(); 						
						TrOnOff=in8051.read();						//	單片機上TrOnOff
						serial_count++;	
					case 21: 
						sendBuf = BigInteger.valueOf(fut_getdata+rTimerReMin).toByteArray();// 傳送要求   即傳送要使用的程式和取得資料
						out8051.write(sendBuf); out8051.flush(); 				
						TimerReMin=in8051.read(); 						//	單片機上TimerReMin
						serial_count++;					
						break;
					case 22:
						sendBuf = BigInteger.valueOf(fut_getdata+rTimerReHr).toByteArray();// 傳送要求   即傳送要使用的程式和取得資料
						out8051.write(sendBuf); out8051.flush(); 						
						TimerReHr=in8051.read(); 						//	單片機上TimerRetHr
						serial_count++;
						break;
					case 23: 
						sendBuf = BigInteger.valueOf(fut_getdata+rSubprogress).toByteArray();// 傳送要求   即傳送要使用的程式和取得資料
						out8051.write(sendBuf); out8051.flush(); 			    
						Subprogress=in8051.read(); 				    //	單片機上Subprogress
						serial_count++;
						break;
					case 24: 
						sendBuf = BigInteger.valueOf(fut_getdata+rHeatSinkTemp).toByteArray();// 傳送要求   即傳送要使用的程式和取得資料
						out8051.write(sendBuf); out8051.flush(); 					    
						HeatSinkTemp=in8051.read();						//	單片機上HeatSinkTemp
						serial_count++;	
						break;
					case 25: 
						sendBuf = BigInteger.valueOf(fut_getdata+rHi_Data).toByteArray();// 傳送要求   即傳送要使用的程式和取得資料
						out8051.write(sendBuf); out8051.flush(); 			    
						Hi_Data=in8051.read();							//	單片機上Hi_Data
						serial_count++;
						break;
					case 26: 
						sendBuf = BigInteger.valueOf(fut_getdata+rLo_Data).toByteArray();// 傳送要求   即傳送要使用的程式和取得資料
						out8051.write(sendBuf); out8051.flush(); 			    
						Lo_Data=in8051.read();							//	單片機上Lo_Data
						serial_count = 20;
						break;
			}	//	switch (serial_count)

			// An empty message is enough, since the handler reads the shared fields, not the
			// message.
			handler.sendMessage(new Message());	//  發送資料給主執行緒			
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		try 
		{
			// The only exit from the loop is an interrupt here; an interrupt set during the I/O
			// also ends it, since sleep throws when the flag is already set.
			Thread.sleep(500);
		} catch (InterruptedException e) 
		{
			return;    // 跳離
		}
		}          // while   true
	}               // if socket8051
 }                 // run
}                    //  Myrunnable

	/**
	 * Runs on the UI thread for each poll round and redraws the timer, speed, overheat alarm and
	 * debug text from the fields the worker last stored.
	 */
	public class UiHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
		// Any TrOnOff other than start or stop, such as -1, leaves the timer widgets as they are.
		if(TrOnOff == trStart)
			{
			imgTr.setImageResource(R.drawable.timer_on);
			txtTimerTitle.setText("自動關機剩餘時間");
			txtTimerRemain.setText(String.valueOf(TimerReHr)+"小時"+" : "+String.valueOf(TimerReMin)
					      + "分"+" : "+String.valueOf(TimerReSec)+"秒"); 
			txtTimerRemain.setVisibility(View.VISIBLE);
			}
		else if(TrOnOff == trStop)  
			{txtTimerTitle.setText("自動關機設定時間");txtTimerRemain.setVisibility(View.INVISIBLE);}
							
		// Setting the bar fires onProgressChanged when the value differs, which sends the polled
		// speed back to the board.
		mSeekBar.setProgress(Subprogress);
		mTxtSeekBarPosCurr.setText("風扇速度   : " + String.valueOf(Subprogress)+"%");
		
		if(HeatSinkTemp > MaxHS_Temp){MaxHS_Temp = HeatSinkTemp;}
		// Fires the alarm at 80 or more, only once; the looping sound plays until the dialog
		// button stops it.
		if((HeatSinkTemp >= DfOverHeat)&&(warn_count==0))		
		   { 
			overheat_sound.setLooping(true);
            overheat_sound.start(); 
			new AlertDialog.Builder(AppFanCtrl.this)            							
			.setTitle("注意！注意！控制器過熱。")                            								
			.setIcon(R.drawable.overheat_alarm)            							
			.setMessage("電風扇超出額定功率 或 短路,請馬上拔掉電源。")            						
			.setPositiveButton("請檢查電風扇 及 退出程式。( 確定 )",new DialogInterface.OnClickListener()			
			{
				public void onClick(DialogInterface dialog,int which) 
				{               									
					overheat_sound.stop(); 
				}			                       			 			                        
			}).show();
			warn_count = 1; 
		}
		// Hi is shown in hex without padding and Lo as two hex digits, so Hi 0x1 and Lo 0x5 read
		// as 105.
		String hexHiData =Integer.toHexString(Hi_Data);            			
		String hexLoData =String.format("%02x", Lo_Data);		
		
        txtShowaddr.setText("serial_count="+String.valueOf(serial_count)+"/ "
                      +"ProRunStop="+String.valueOf(ProRunStop)+"/ "
                      +"TrOnOff="+String.valueOf(TrOnOff)+"/ "
                      +"Subprogress="+String.valueOf(Subprogress)+"/ "
                      +"WindStyle="+String.valueOf(WindStyle)+"/ "
                      +"HeatSinkTemp="+String.valueOf(HeatSinkTemp)+"/ "
                      +"MaxHS_Temp="+String.valueOf(MaxHS_Temp)+"/ "
                      +"HiLo_Data="+hexHiData+hexLoData);	                  
					    
		}  //  handleMessage
	}  //  UiHandler       
}   // AppFanCtrl
