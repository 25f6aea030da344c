/*
 * Text view whose link handling lives in a ChartTouchEvent helper created with the view itself;
 * the public methods only forward the link click callback (with its UI-thread flag), the
 * close-after-download flag and underline stripping to that helper.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LinkTextView extends AppCompatTextView {

  private final ChartTouchEvent m_linkTextViewLogic = new ChartTouchEvent( this );

  public void linkClickCallback( final Runnable r, boolean uiThreadCallback ) {
    m_linkTextViewLogic.setLinkClickCallback( r, uiThreadCallback );
  }

  public void closeWebViewAfterDownload( boolean closeWebViewAfterDownload ) {
    m_linkTextViewLogic.setCloseWebViewAfterDownload( closeWebViewAfterDownload );
  }

  public LinkTextView( Context context ) {
    super( context );
  }

  public LinkTextView( Context context, AttributeSet attrs ) {
    super( context, attrs );
  }

  public LinkTextView( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
  }

  public void stripUnderLines() {
    m_linkTextViewLogic.stripUnderLines();
  }
}
