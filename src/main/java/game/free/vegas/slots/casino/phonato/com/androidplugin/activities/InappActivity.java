/*
 * Runs one chips purchase through in-app billing and reports the result to Unity. onCreate builds
 * a transparent view and starts IabHelper setup. When setup succeeds, the inventory is queried. If
 * a chips product is already owned, it is consumed instead of bought; otherwise the sku in the
 * static item is bought and then consumed. Consuming the sku held in itemForPurchase sends the
 * receipt JSON, signature and order id to Unity's InAppManager and closes the activity. The
 * asynchronous callbacks check mHelper for null, because onDestroy disposes of the helper and
 * clears it.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import game.free.vegas.slots.casino.phonato.com.androidplugin.Utils.Utilities;
import game.free.vegas.slots.casino.phonato.com.androidplugin.inapp.IabHelper;
import game.free.vegas.slots.casino.phonato.com.androidplugin.inapp.IabResult;
import game.free.vegas.slots.casino.phonato.com.androidplugin.inapp.Inventory;
import game.free.vegas.slots.casino.phonato.com.androidplugin.inapp.Purchase;
import game.free.vegas.slots.casino.phonato.com.androidplugin.views.AbstractRelativeLayout;

/**
 * InappActivity
 */
public class InappActivity extends Activity{
	
	/**
	 * Key string passed to the IabHelper constructor in initInApp.
	 */
	private String base64EncodedPublicKey="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzSyYse1jjxv6Rb+6zEb+4sJhQNkcL6nvNgh3S7o/hLAXoiyv0Cym9VuMVwrpuuhV2SeA5XutTzbW6zrlyu+IMq4pPdAPPFE1tusRg8yBB3TIF768I76TECYTERQuT8QNQ1P6O0JddZfngVmdndJ7svioycqzWjOO3mxq0/+aYu/yFZ/z7JKIxaVPyyIX6epSj3+yPIt3dm1a3krUyvhegIsnUUEbDiy+B8R2M9+UUyyZ55Sjc941Su8JLUNUeaRddP2T9w/Bqikt+G3kTr6rYVwavpsUN5+Kk6u5zRNs/IFl3Tsq7LIdQOazfXV05pJxCj4k2b7MovyvaPQmuiLMSwIDAQAB";
	
	/**
	 * Chips skus checked for leftover ownership; the inventory loop walks them from the last
	 * index, so chips_1 is checked first and chips_7 last.
	 */
	private String chipsIds[]={"chips_7","chips_6","chips_5","chips_4","chips_3","chips_2","chips_1"};
	
	/**
	 * Sku the current flow expects to consume; the consume callback reports to Unity only when the
	 * consumed sku matches it.
	 */
	private String itemForPurchase;
	/**
	 * Sku to buy, read by onClick when no leftover purchase exists, so it must be set before the
	 * inventory query finishes.
	 */
	public static String item;
	
	/**
	 * Dialog shown by setWaitScreen(true); null when none is showing.
	 */
	private ProgressDialog ringProgressDialog = null;
	
	private ViewSettingScreen mainView;
	private IabHelper mHelper;

	/**
	 * Runs after setup succeeds; a failed query only logs and returns, leaving the activity open.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("TAG", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				finish();
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				System.out.println("Failed to query inventory: "+result);
				return;
			}

			Log.d("TAG", "Query inventory was successful.");
			
			// Consume any chips purchase still owned before starting a new one
			for(int i=chipsIds.length-1;i>=0;i--){
				Purchase purchase = inventory.getPurchase(chipsIds[i]);
				System.out.println("purchase : "+purchase);
				if(purchase!=null){
					Log.d("TAG", "We have previous product. Consuming it.");
					itemForPurchase=chipsIds[i];
					setWaitScreen(true);
					consumeItem(purchase);
					return;
				}	
			}
			System.out.println("m got finish listner");
					
			// Nothing owned, so the purchase of item starts.
			onClick();
		}
	};

	/**
	 * Reached once the purchase screen returns through onActivityResult; a failure hides the
	 * dialog and closes the activity, while success goes straight on to consumption.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (result.isFailure()) {
				setWaitScreen(false);
				finish();
				return;
			}
			
			consumeItem(purchase);
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// if we were disposed of in the meantime, quit.
			if(mHelper==null)return;
			if (result.isSuccess()) 
			{
				// A consumed sku other than itemForPurchase sends nothing and leaves the activity
				// open.
				if(purchase.getSku().equals(itemForPurchase)){
					// Receipt JSON and signature are sent ahead of the completion message, which
					// carries the order id.
					UnityPlayer.UnitySendMessage("InAppManager", "setReceiptData", purchase.getOriginalJson()); // send to Unity
					UnityPlayer.UnitySendMessage("InAppManager", "setSignature", purchase.getSignature()); // send to Unity
					UnityPlayer.UnitySendMessage("InAppManager", "onBuyChipsCompletion", purchase.getOrderId()); // send to Unity
					setWaitScreen(false);
					finish();
				}
			} 
			else {
				{	
					// On a failed consume the user is told to reopen the buy screen, and the
					// activity closes.
					System.out.println("Error While Consuming.....");
					setWaitScreen(false);
					Toast.makeText(InappActivity.this,
							"Please Check internet connectivity " +
							"and restart buy chips screen to get amount!!!",Toast.LENGTH_LONG).show();		
					finish();
				}
			}
		}
	};

	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mainView = new ViewSettingScreen(this);
		setContentView(mainView);
		
		// The view's size is known only after the first layout pass, so initView waits for it; the
		// listener removes itself first so initView runs once.
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Utilities.removeOnGlobalLayoutListener(mainView, this);
				mainView.initView();
				
			}
		});
		
		// Starts the billing chain; each later step is driven by the listeners above.
		initInApp();
	}
	
	/**
	 * Starts the purchase of the requested item when online.
	 */
	private void onClick() {	
		// Offline users get a toast and the activity closes before any purchase starts.
		if(!Utilities.isOnline(this)){
			Toast.makeText(this,  "Please Check your internet connection", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Copies the static item so a later change to it does not alter the sku this flow
		// consumes.
		itemForPurchase=item;
		setWaitScreen(true);
		inAppPurchase();
	}

	/**
	 * initInApp
	 */
	private void initInApp() 
	{
		
		System.out.println("initInApp ");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				// Hides any dialog still showing; with none showing it does nothing.
				setWaitScreen(false);
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("TAG", "In-app Billing setup failed: " + result);
					finish();
				}
				else {
					Log.d("TAG", "In-app Billing is set up OK");
					// The activity may have been destroyed while setup ran.
					if (mHelper == null) return;
					try {
						// If another async operation is running this throws; it is only printed,
						// no query runs, and the activity stays open.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e){
						e.printStackTrace();
					}
				}

			}
		});		
		
	}
	
	/**
	 * inAppPurchase
	 */
	 public void inAppPurchase() 
	 {
		System.out.println("inAppPurchase eclipse");
		if (mHelper == null){
			finish();
			return;
		}
		// Closes only when setup has not finished and nothing is running asynchronously.
		if (! mHelper.isSetupDone() && ! mHelper.isAsyncInProgress()) {
			finish();
			return;
		}

		setWaitScreen(true);
		try {
			// 101010 is the request code the helper matches in handleActivityResult; the empty
			// string is the extra data.
			mHelper.launchPurchaseFlow(this, itemForPurchase,  101010, mPurchaseFinishedListener, "");
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Consumes the given purchase so it can be bought again.
	 */
	public void consumeItem(Purchase purch){
		// Returns silently on a disposed helper or unfinished setup, in which case no consume
		// callback fires.
		if (mHelper == null){
			return;
		}
		if (! mHelper.isSetupDone() && ! mHelper.isAsyncInProgress()) {
			return;
		}

		try {
			mHelper.consumeAsync(purch,  mConsumeFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println("onActivityResult("+requestCode+","+resultCode+","+data);
		// Lets the helper claim the purchase result by its request code; other results go to the
		// default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
		else {
			System.out.println("onActivityResult handled by IABUtil.");
		}
	}
	
	/**
	 * setWaitScreen
	 * @param set
	 */
	private void setWaitScreen(boolean set) 
	{
		// Exceptions from showing or dismissing the dialog are ignored.
		try
		{
			if (set == true)
			{
				// The stock dialog is shown, then its window is made transparent and its content
				// replaced by a bare spinner, so only the spinner is visible.
				ringProgressDialog = ProgressDialog.show(
						this, "Please wait ...",
						"Your purchase is in process...", true);
				ringProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				ringProgressDialog.setContentView(new ProgressBar(this));
			}			
			else
			{
				if(ringProgressDialog!=null)
				{
					ringProgressDialog.dismiss();
					ringProgressDialog = null;
				}				
			}
		}
		catch (Exception e)
		{
		}

	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy() 
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			// Drawables are released before the helper is disposed; clearing mHelper makes pending
			// listeners stop at their null checks.
			Utilities.unbindDrawables(mainView); // destroy drawable
			System.gc();
			if (mHelper != null) 
			{
				mHelper.dispose();
				mHelper = null;
			}
			super.onDestroy();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Back presses are ignored; the activity closes through the finish calls above.
	 */
	@Override
	public void onBackPressed(){
		
	}
	
	/**
	 * Full-screen transparent container that serves as the activity's content view.
	 */
	private class ViewSettingScreen extends AbstractRelativeLayout {
		private Context mContext;
		
		public ViewSettingScreen(Context context) {
			super(context);
			mContext = context;
		}
		
		public void initView(){
			RelativeLayout relativeLayout = new RelativeLayout(mContext);
			// Size and offsets go through the base class's getParamsRelative with 1280, 720, 0 and
			// 0.
			RelativeLayout.LayoutParams params = getParamsRelative(1280, 720, 0, 0);
			relativeLayout.setLayoutParams(params);
			relativeLayout.setBackgroundColor(Color.TRANSPARENT);
			
			this.addView(relativeLayout);
		}
		
	}
	
}
