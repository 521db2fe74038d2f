package com.zentedor.aghaniclassic;

import android.content.Context;
import android.widget.Toast;

public class Market60519 {

	public Market60519() {
	}
	
	public void runIntent(Context context) {
		String requestSubLink=context.getApplicationContext().getResources().getString( R.string.Market60519_sublink);
		
		// Amazon builds are checked first, so they never reach the market branches.
		if (StoreLinks.isAmazonBuild()) {
			// Redirect to the Amazon app store
			String strAmazonAppId=StoreLinks.amazonAppId(requestSubLink);
			// Confirm and use the amazon app Id
			if (strAmazonAppId.length()>0) {
				// Open the Amazon app, falling back to the Amazon webpage
				StoreLinks.openLink(context,"amzn://apps/" + strAmazonAppId,"http://www.amazon.com/gp/mas/dl/" + strAmazonAppId);
			} else {
				Toast.makeText(context,	R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if( StoreLinks.hasMarketApp(context)) {
			// Look up the market link
			String marketLink=StoreLinks.resolveMarketLink(context,requestSubLink);
			
			// now open the market link
			if(marketLink!=null && !marketLink.equals("")) {
				// The resolved link is both target and fallback; a null or empty result opens
				// nothing and shows no message.
				StoreLinks.openLink(context,marketLink,marketLink);
			}
		} else {
			String httpLink="";			
			// Sublinks starting "details?" or "developer?" need the "apps/" segment on the web,
			// e.g. "details?id=x" becomes ".../store/apps/details?id=x"; others are appended
			// directly.
			if (!requestSubLink.startsWith("details?") && !requestSubLink.startsWith("developer?") ) {
				httpLink="http://play.google.com/store/" + requestSubLink;
			} else {
				httpLink="http://play.google.com/store/apps/" + requestSubLink;
			}
			
			// Open the market link, falling back to the Play Store webpage
			StoreLinks.openLink(context,"market://" + requestSubLink,httpLink);
		}
		
	}

	
}
