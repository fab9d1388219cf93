/*
 * Lets the user rename a device entry and set its Yes/No choice in a comma-separated settings file
 * keyed by MAC address. The launching intent supplies the MAC, the current name and the current
 * Yes/No value in onCreate, and onStart fills the name box and the spinner from them. Saving reads
 * the whole file, replaces the line whose first column matches the MAC or appends a new one, and
 * rewrites the file through saveFile. Afterwards it broadcasts a refresh action, returns RESULT_OK
 * and closes.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class ChangeTitleActivity extends Activity {
	
	public static final String CHANGE_MODE_HAS_CONNECTED = "0";
	public static final String CHANGE_MODE_FROM_LIST = "1";
	/**
	 * Spinner values; their order fixes the positions onStart selects from the passed value, 0 for
	 * "No" and 1 for "Yes".
	 */
	public static String[] AutoConnectSelection = {"No", "Yes"};
	
	Button btnCloseObj = null;
	private String strChangeMode = "";
	private String strLongSelectItemMac	= "";
	private String strLongSelectItemName = "";
	private String strLongSelectItemZone = "";
	/**
	 * Full path, built from SplashPage's location and file name when the activity is created; the
	 * save click and saveFile both use it.
	 */
	private String strSettingPath			= SplashPage.strFileLocation_setting + "/" + SplashPage.strSettingFileName;

	private PrintWriter printwriter_SettingFile = null;
	EditText editText_title_obj = null;
	ArrayAdapter<String> adapterZone;
	private String strCurrentSelectedZone = "";
	Spinner sp_Zone;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.change_title);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The key is read as "chage_mode", so a sender must use that exact spelling.
			strChangeMode = extras.getString("chage_mode");
			strLongSelectItemMac = extras.getString("longSelectItemMac");
			strLongSelectItemName = extras.getString("longSelectItemName");
			strLongSelectItemZone = extras.getString("longSelectItemZone");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		editText_title_obj = (EditText) this.findViewById(R.id.edittext_title);
		editText_title_obj.setText(strLongSelectItemName);

		adapterZone = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, AutoConnectSelection);
		adapterZone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_Zone = (Spinner) findViewById(R.id.sp_choiceZone);

		if (sp_Zone != null) {
			sp_Zone.setAdapter(adapterZone);
			sp_Zone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					// Only this listener sets the value saved in the third column, so a save
					// writes whatever the spinner last reported, or "" after onNothingSelected.
					strCurrentSelectedZone = AutoConnectSelection[position];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					strCurrentSelectedZone = "";
				}
			});
		}

		// Matching ignores case; any other value leaves the spinner at its default position.
		if(strLongSelectItemZone.equalsIgnoreCase("No")) {
			sp_Zone.setSelection(0);
		} else if(strLongSelectItemZone.equalsIgnoreCase("Yes")) {
			sp_Zone.setSelection(1);
		}

		Button btnSaveObj = (Button) this.findViewById(R.id.btn_alert_save);
		btnSaveObj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A comma would split the entry into more columns, so it is saved as a full-width one.
				String strNewDeviceName = editText_title_obj.getText().toString().replace(',', '，'); 
				// An empty name keeps the activity open and only shows a toast.
				if (strNewDeviceName != null && strNewDeviceName.length() > 0) {
					try {
						File csvCheckCSVfile 	= new File(strSettingPath); 
						// Without an existing file the new entry becomes its only line.
						if(csvCheckCSVfile.exists()) {
							BufferedReader br 			= new BufferedReader(new FileReader(csvCheckCSVfile));
							String line 				= "";
							boolean boolfound 			= false;
							String strMac				= "";
							StringBuffer strbuffSaveMsg = new StringBuffer();
							// Rewrite the entry of the selected MAC, keep all other lines as they are
							while ((line = br.readLine()) != null) {  
								// Blank lines, such as the trailing one saveFile leaves, are
								// dropped from the rewritten text.
								if(line != null && line.length() >0 ) {
									StringTokenizer lineTokenizer = new StringTokenizer(line, ",");
									if (lineTokenizer.hasMoreTokens()) {
										strMac		= lineTokenizer.nextToken();
										// These skip the old name and choice columns; when at
										// least four more columns follow they are consumed too,
										// but both branches below write the same output, so only
										// the first column decides anything.
										if (lineTokenizer.hasMoreTokens()) lineTokenizer.nextToken();
										if (lineTokenizer.hasMoreTokens()) lineTokenizer.nextToken();
										if (lineTokenizer.countTokens() >= 4) {
											lineTokenizer.nextToken();
											lineTokenizer.nextToken();
											lineTokenizer.nextToken();
											lineTokenizer.nextToken();

											if(strMac.equalsIgnoreCase(strLongSelectItemMac)) {
												System.out.println("----Match--------");
												// The MAC is taken from the file, keeping its case.
												// Example: file line "AA:BB,Old,No", selected MAC
												// "aa:bb", typed "Desk, lamp" and spinner "Yes" give
												// "AA:BB,Desk， lamp,Yes"; any extra columns of the
												// old line are dropped.
												strbuffSaveMsg.append(strMac+","+strNewDeviceName+","+strCurrentSelectedZone+"\n");
												boolfound	= true;
											} else {
												strbuffSaveMsg.append(line+"\n");
											}
										} else {
											if(strMac.equalsIgnoreCase(strLongSelectItemMac)) {
												System.out.println("----Match--------");
												strbuffSaveMsg.append(strMac+","+strNewDeviceName+","+strCurrentSelectedZone+"\n");
												boolfound	= true;
											} else {
												strbuffSaveMsg.append(line+"\n");
											}
										}
									}
								}
							}
							if(br != null) {
								br.close();
							}
							// Every matching line has been rewritten; when none matched, the entry
							// is appended at the end instead.
							if(boolfound) {
								String strSaveResultMsg = strbuffSaveMsg.toString();
								if(strSaveResultMsg !=null && strSaveResultMsg.length() >0) {
									saveFile(strSaveResultMsg);
								}
							} else {
								strbuffSaveMsg.append(strLongSelectItemMac+","+strNewDeviceName+","+strCurrentSelectedZone+"\n");
								String strSaveResultMsg = strbuffSaveMsg.toString();
								if(strSaveResultMsg !=null && strSaveResultMsg.length() >0) {
									saveFile(strSaveResultMsg);
								}
							}
						} else {
							saveFile(strLongSelectItemMac+","+strNewDeviceName+","+strCurrentSelectedZone+"\n");
						}
						
					}catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(ChangeTitleActivity.this, "Open error , FileNotFoundException", Toast.LENGTH_LONG).show();
						
					}catch (IOException e) {
						Toast.makeText(ChangeTitleActivity.this, "Open error", Toast.LENGTH_LONG).show();
					}
					// Tells any receiver registered for this action that the settings file has
					// changed.
					String intentAction = "com.mycomp.modify.update_all_list";
					Intent intentRefresh = new Intent(intentAction);
					sendBroadcast(intentRefresh);

					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
				}else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.label_change_title),Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
		btnCloseObj = (Button) this.findViewById(R.id.btn_alert_close);
		btnCloseObj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
	
	/**
	 * Overwrites the whole settings file with the given text; println adds a line break after the
	 * text's own trailing one, which leaves the empty last line the save loop skips. An
	 * IOException is only printed, so callers do not learn whether the write succeeded.
	 */
	public void saveFile(String readMessage) {
		FileWriter outFile;
		try {
			outFile = new FileWriter(strSettingPath, false);
			printwriter_SettingFile = new PrintWriter(outFile);
			printwriter_SettingFile.println(readMessage);
			System.out.println("------------strSavedLogFileWriter.print-------------------"+readMessage);
			if (printwriter_SettingFile != null) {
				printwriter_SettingFile.flush();
				printwriter_SettingFile.close();
				printwriter_SettingFile = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
