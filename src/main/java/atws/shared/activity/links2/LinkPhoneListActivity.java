/*
 * Builds a help page listing phone numbers and links, opening URLs in a browser and phone entries
 * in the dialer. loadLinks asks Control for the private label info and, on the UI thread, hands
 * addLinks one list with phones first, then links. The adapter marks phone entries with a
 * MAKE_CALL suffix, and the click listener routes each row by its kind. Rows without a URL fall
 * back to the base listener.
 */
package atws.shared.activity.links2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import utils.AppLog;
import utils.CryptoUtils;

import callback.PrivateLabelInfoCallback;
import app.control.Control;
import atws.shared.AppResources;
import atws.shared.activity.links.BaseLinksLogic;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import linkmodel.LinkItem;

import java.util.ArrayList;
import java.util.List;

public class LinkPhoneListActivity extends BaseLinksLogic {

    /**
     * Dial a number or launch web browser in case of URL.
     */
    @Override
    public AdapterView.OnItemClickListener createItemClickListener() {
        // A null item gives a null value, so it goes through the same emptiness check as an item
        // with no URL.
        return new ItemClickListener() {
            @Override
            public void onItemClick( final AdapterView<?> adaptorview, final View view, int pos, long id ) {
                LinkItem item = getLinkAt( pos );
                String value = item != null ? item.getUrl() : null;
                if( AppLog.isNotEmpty( value ) ) {
                    // An item with a value that is neither a URL nor a phone is ignored: no branch
                    // handles it and the base listener is not called.
                    if( item.isUrl() ) {
                        try {
                            // Open failures are caught and logged here so that one bad link does
                            // not break the list.
                            AppHolder.instance().getLinkOpener().openUrl( value, true );
                        } catch( Exception e ) {
                            AppLog.err( "Failed to open URL '" + value + "'", e );
                        }
                    } else if( item.isPhone() ) {
                        dialPhone( value );
                    }
                } else {
                    // Only rows without a usable value reach the base click handling, for example
                    // a row that is not a link item.
                    super.onItemClick( adaptorview, view, pos, id );
                }
            }
        };
    }

    @Override
    public int getPageId() {
        return AppResources.StringKey.HELP;
    }

    final void dialPhone( String phoneNumber ) {
        // Returns silently when there is no number, so neither the dialer nor the failure toast is
        // shown.
        if( AppLog.isEmpty( phoneNumber ) ) {
            return;
        }
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            Intent intent = new Intent( "android.intent.action.DIAL", Uri.fromParts( "tel", phoneNumber, null ) );
            // NEW_TASK is set because startIntent may launch from a context other than an
            // activity.
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startIntent( intent );
        } catch( Exception e ) {
            AppLog.err( "Activity to make a call could not be created", e );
            // The failure message ends with the number, for example FAILED_TO_CALL text + " " +
            // "12345".
            String notifyMsg = ResourceStrings.getString( AppResources.StringKey.FAILED_TO_CALL ) + " " + phoneNumber;
            Toast.makeText( AppHolder.instance().getContext(), notifyMsg, Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    public LinksAdapter createAdapter() {
        return new LinksAdapter( getHost() ) {
            @Override
            protected String getLabel( List<LinkItem> list, int position ) {
                Object o = list.get( position );
                if( o instanceof LinkItem ) {
                    LinkItem item = (LinkItem) o;
                    // Phone entries show the caption followed by the MAKE_CALL text in
                    // parentheses; other link items show only the caption.
                    return ( item.isPhone() ) ? CryptoUtils.concat( item.getCaption(), " (", ResourceStrings.getString( AppResources.StringKey.MAKE_CALL ), ")" )
                            : item.getCaption();
                } else {
                    // Rows that are not LinkItem instances keep the base adapter's label.
                    return super.getLabel( list, position );
                }

            }
        };
    }

    @Override
    public void loadLinks() {
        // The callback may be invoked off the UI thread, so both outcomes post their list work
        // through runOnUi.
        final PrivateLabelInfoCallback callback = new PrivateLabelInfoCallback() {
            @Override
            public void onPrivateLabelInfo( final List<LinkItem> links, final List<LinkItem> phones ) {
                AppLog.log( CryptoUtils.concat( "requestPrivateLabelInfo.OK: ", "links=",
                        links != null && links.size() > 0 ? links : "empty list", "phones=",
                        phones != null && phones.size() > 0 ? phones : "empty list" ) );
                runOnUi( new Runnable() {
                    @Override
                    public void run() {
                        // Phones are added before links, so phone rows come first; a null list is
                        // skipped rather than failing the merge.
                        List<LinkItem> resultList = new ArrayList<LinkItem>();
                        if( phones != null ) {
                            resultList.addAll( phones );
                        }
                        if( links != null ) {
                            resultList.addAll( links );
                        }
                        addLinks( resultList );
                    }
                } );
            }

            @Override
            public void onFailed( String error ) {
                AppLog.warning( "requestPrivateLabelInfo.failed: " + error );
                runOnUi( new Runnable() {
                    @Override
                    public void run() {
                        // On failure an empty list is still passed to addLinks, so the page
                        // receives a result either way.
                        addLinks( new ArrayList<LinkItem>() );
                    }
                } );
            }
        };
        // The request starts here; the list arrives later through one of the two callback methods.
        Control.getInstance().requestPrivateLabelInfo( callback );
    }
}
