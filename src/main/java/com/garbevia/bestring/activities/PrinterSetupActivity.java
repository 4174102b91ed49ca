/*
 * Fills each printer field from the shared preferences file into a spinner or text box when the
 * screen is built, and writes them all back in one editor when Save is tapped. The three model
 * spinners each get an adapter over PrinterModel.values(), so a spinner position and the stored
 * int are the same number. Missing keys show the first model and empty text.
 */
package com.garbevia.bestring.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garbevia.bestring.R;
import com.garbevia.bestring.printutils.PrinterModel;

/**
 * Edits the printer preferences that ReceiptPrinterManager reads: the receipt printer (model,
 * StarIO port name, MAC address, IP address, model name) and the kitchen and bar CUPS printers (model,
 * IP address, queue name). Models are stored as PrinterModel ordinals; the first model means no
 * printer. Saving writes every field and closes the screen.
 */
public class PrinterSetupActivity extends BaseActivity {

    /**
     * Views are looked up once in buildScreen and read back in savePrinterSetup.
     */
    private Spinner printerModelSpinner;
    private EditText printerPortNameInput;
    private EditText printerMacAddressInput;
    private EditText printerIpAddressInput;
    private EditText printerModelNameInput;
    private Spinner kitchenPrinterModelSpinner;
    private EditText kitchenPrinterIpAddressInput;
    private EditText kitchenPrinterNameInput;
    private Spinner barPrinterModelSpinner;
    private EditText barPrinterIpAddressInput;
    private EditText barPrinterNameInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_printer_setup;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_printer_setup;
    }

    @Override
    protected void buildScreen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_printer_setup);
        }

        printerModelSpinner = findViewById(R.id.printer_model);
        printerPortNameInput = findViewById(R.id.printer_port_name);
        printerMacAddressInput = findViewById(R.id.printer_mac_address);
        printerIpAddressInput = findViewById(R.id.printer_ip_address);
        printerModelNameInput = findViewById(R.id.printer_model_name);
        kitchenPrinterModelSpinner = findViewById(R.id.kitchen_printer_model);
        kitchenPrinterIpAddressInput = findViewById(R.id.kitchen_printer_ip_address);
        kitchenPrinterNameInput = findViewById(R.id.kitchen_printer_name);
        barPrinterModelSpinner = findViewById(R.id.bar_printer_model);
        barPrinterIpAddressInput = findViewById(R.id.bar_printer_ip_address);
        barPrinterNameInput = findViewById(R.id.bar_printer_name);

        // Spinner positions are the PrinterModel ordinals, which is the form the preferences keep.
        setUpModelSpinner(printerModelSpinner);
        setUpModelSpinner(kitchenPrinterModelSpinner);
        setUpModelSpinner(barPrinterModelSpinner);

        // Every field is read from the same preferences file that savePrinterSetup writes to.
        SharedPreferences settingsPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // setSelection depends on the adapter set just above; a stored 2, for example, selects the
        // third model.
        printerModelSpinner.setSelection(settingsPreferences.getInt("com.garbevia.bestring.pref.PRINTER_MODEL", 0));
        // The port name input is kept under the PRINTER_PORT_MODEL key, and savePrinterSetup
        // writes it under that same key.
        printerPortNameInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_PORT_MODEL", ""));
        printerMacAddressInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS", ""));
        printerIpAddressInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_IP_ADDRESS", ""));
        printerModelNameInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.PRINTER_MODEL_NAME", ""));
        kitchenPrinterModelSpinner.setSelection(settingsPreferences.getInt("com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL", 0));
        kitchenPrinterIpAddressInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS", ""));
        kitchenPrinterNameInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME", ""));
        barPrinterModelSpinner.setSelection(settingsPreferences.getInt("com.garbevia.bestring.pref.BAR_PRINTER_MODEL", 0));
        barPrinterIpAddressInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.BAR_PRINTER_IP_ADDRESS", ""));
        barPrinterNameInput.setText(settingsPreferences.getString("com.garbevia.bestring.pref.BAR_PRINTER_NAME", ""));

        // The save button is wired only after the fields are filled, so a save can never write the
        // empty starting values.
        findViewById(R.id.btn_save).setOnClickListener(v -> savePrinterSetup());
    }

    private void setUpModelSpinner(Spinner spinner) {
        // Each spinner gets its own adapter, and each row shows PrinterModel's toString().
        ArrayAdapter<PrinterModel> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, PrinterModel.values());
        // The closed spinner and its open drop-down use the two standard platform row layouts.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Text fields are stored trimmed, since they end up in a StarIO port name or a URL.
     */
    private void savePrinterSetup() {
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
        // getSelectedItemPosition gives the ordinal directly, matching how buildScreen restored
        // it; choosing the third model stores 2.
        editor.putInt("com.garbevia.bestring.pref.PRINTER_MODEL", printerModelSpinner.getSelectedItemPosition());
        // Trimming drops spaces typed before or after the value.
        editor.putString("com.garbevia.bestring.pref.PRINTER_PORT_MODEL", printerPortNameInput.getText().toString().trim());
        editor.putString("com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS", printerMacAddressInput.getText().toString().trim());
        editor.putString("com.garbevia.bestring.pref.PRINTER_IP_ADDRESS", printerIpAddressInput.getText().toString().trim());
        editor.putString("com.garbevia.bestring.pref.PRINTER_MODEL_NAME", printerModelNameInput.getText().toString().trim());
        editor.putInt("com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL", kitchenPrinterModelSpinner.getSelectedItemPosition());
        editor.putString("com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS", kitchenPrinterIpAddressInput.getText().toString().trim());
        editor.putString("com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME", kitchenPrinterNameInput.getText().toString().trim());
        editor.putInt("com.garbevia.bestring.pref.BAR_PRINTER_MODEL", barPrinterModelSpinner.getSelectedItemPosition());
        editor.putString("com.garbevia.bestring.pref.BAR_PRINTER_IP_ADDRESS", barPrinterIpAddressInput.getText().toString().trim());
        editor.putString("com.garbevia.bestring.pref.BAR_PRINTER_NAME", barPrinterNameInput.getText().toString().trim());
        // Every key is written in one apply, so readers see the new setup as a whole; the disk
        // write finishes in the background.
        editor.apply();

        Toast.makeText(this, R.string.msg_printer_setup_saved, Toast.LENGTH_SHORT).show();
        // Closes the screen without setting a result, so the previous screen only learns of the
        // change when it reads the preferences again.
        finish();
    }
}
