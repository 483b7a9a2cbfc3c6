/*
 * A numeric keypad screen where the user enters a quantity for one product; the result goes back
 * to the caller together with the product's id, name and price. The product and starting values
 * arrive as intent extras. Digit and dot buttons append their own label to the display, cancel
 * clears it, and OK parses the text and finishes with RESULT_OK. For doc_type 1 a spinner of
 * return reasons is shown and its selected index is returned as return_reason; for doc_type 0 the
 * spinner and its caption are hidden.
 */
package kz.quarador.manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kz.quarador.manager.R;
import kz.quarador.manager.utils.AppSettings;

public class InputActivity extends AppCompatActivity implements View.OnClickListener
{
	Button btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnZero, btnDot, btnCancel, btnOk;
	Spinner spinnerReturnReason;
	EditText display;
	String productId, productName;
	Float price;
	Float quantity;
	int docType, returnReason;

	@Override
	public void onClick(View view)
	{
		Editable text = display.getText();
		switch(view.getId())
		{
			// append changes the display's own Editable and returns it. The typed character is the
			// button's label, so the layout's labels decide what gets entered.
			case R.id.one: display.setText(text.append(btnOne.getText())); break;
			case R.id.two: display.setText(text.append(btnTwo.getText())); break;
			case R.id.three: display.setText(text.append(btnThree.getText())); break;
			case R.id.four: display.setText(text.append(btnFour.getText())); break;
			case R.id.five: display.setText(text.append(btnFive.getText())); break;
			case R.id.six: display.setText(text.append(btnSix.getText())); break;
			case R.id.seven: display.setText(text.append(btnSeven.getText())); break;
			case R.id.eight: display.setText(text.append(btnEight.getText())); break;
			case R.id.nine: display.setText(text.append(btnNine.getText())); break;
			case R.id.zero: display.setText(text.append(btnZero.getText())); break;
			case R.id.dot: display.setText(text.append(btnDot.getText())); break;
			// Only the display is cleared; the quantity taken from the extras is not used again
			// after onCreate.
			case R.id.cancel: display.setText(""); break;
			case R.id.ok:
				String str = text.toString();
				Float qty;
				try
				{
					// An empty display or a lone dot means 0. Other text that fails to parse, such
					// as "1..5" from pressing dot twice, throws and also becomes 0; "5." parses as
					// 5.0 and ".5" as 0.5.
					if (str.equals("") || str.equals("."))
						str = "0";
					qty = Float.valueOf(str);
				}
				catch (Exception e)
				{
					qty = 0f;
				}
				Intent intent = new Intent();

				intent.putExtra("id", productId);
				intent.putExtra("name", productName);
				// Price is echoed back unchanged from the incoming extras.
				intent.putExtra("price", price);
				intent.putExtra("qty", qty);
				// For orders this is the incoming return_reason extra, or 0 if the extra was
				// absent, because the spinner is never used.
				intent.putExtra("return_reason", returnReason);

				setResult(RESULT_OK, intent);
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.input);
		Intent intent = getIntent();
		// Missing extras fall back to 0, so an absent doc_type is treated as an order.
		docType = intent.getIntExtra("doc_type",0);
		productId = intent.getStringExtra("id");
		productName = intent.getStringExtra("name");
		price = intent.getFloatExtra("price", 0f);
		quantity = intent.getFloatExtra("qty", 0f);
		returnReason = intent.getIntExtra("return_reason", 0);

		btnOne = findViewById(R.id.one);
		btnTwo = findViewById(R.id.two);
		btnThree = findViewById(R.id.three);
		btnFour = findViewById(R.id.four);
		btnFive = findViewById(R.id.five);
		btnSix = findViewById(R.id.six);
		btnSeven = findViewById(R.id.seven);
		btnEight = findViewById(R.id.eight);
		btnNine = findViewById(R.id.nine);
		btnZero = findViewById(R.id.zero);
		btnDot = findViewById(R.id.dot);
		btnCancel = findViewById(R.id.cancel);
		btnOk = findViewById(R.id.ok);
		TextView tvCaptionReturnReason = findViewById(R.id.captionReturnReason);
		spinnerReturnReason = findViewById(R.id.spinnerReturnReason);
		switch(docType)
		{
			//Заказ
			case 0:
				tvCaptionReturnReason.setVisibility(View.GONE);
				spinnerReturnReason.setVisibility(View.GONE);
				break;
			//Возврат
			case 1:
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AppSettings.getReturnReasons());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerReturnReason.setAdapter(adapter);
				// выделяем элемент
				spinnerReturnReason.setSelection(returnReason);
				// устанавливаем обработчик нажатия
				spinnerReturnReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// The position in the list is the return-reason code sent back to the
						// caller.
						returnReason = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> view)
					{
					}
				});
				break;
		}

		display = findViewById(R.id.display);
		// A quantity of 0 leaves the display empty. Otherwise Float.toString shows it with a
		// decimal part, for example 3f becomes "3.0", so pressing 5 next gives "3.05".
		if(quantity != 0)
			display.setText(quantity.toString());

		try
		{
			btnOne.setOnClickListener(this);
			btnTwo.setOnClickListener(this);
			btnThree.setOnClickListener(this);
			btnFour.setOnClickListener(this);
			btnFive.setOnClickListener(this);
			btnSix.setOnClickListener(this);
			btnSeven.setOnClickListener(this);
			btnEight.setOnClickListener(this);
			btnNine.setOnClickListener(this);
			btnZero.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			btnDot.setOnClickListener(this);
			btnOk.setOnClickListener(this);
		}
		catch (Exception e)
		{

		}
	}
}
