/*
 * Shows a terms page in a WebView whose URL comes from the host activity's intent extras. The
 * user's answer is stored in AppUtils.termsAccepted before the host activity closes. The WebView
 * is found in onCreateView and configured in onActivityCreated, which relies on that order. An
 * optional showDialog extra adds an alert saying registration requires acceptance.
 */
package app.booking.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.westbend_taxi.R;

public class TermsFragment extends Fragment {
    private View rootView=null;
    private WebView webView =null;
    private String url=null;
    private Button acceptButton =null;
    private Button declineButton =null;
    /**
     * Read from the intent; getBoolean gives false when the extra is absent.
     */
    private boolean showDialog=false;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
      setHasOptionsMenu(true);
      getActivity().setTitle(getString(R.string.terms_and_conditions));
      // getExtras returns null when the intent carries no extras, so the host must be started with
      // at least one extra, normally "url".
      url=getActivity().getIntent().getExtras().getString("url");
      showDialog = getActivity().getIntent().getExtras().getBoolean("showDialog");
      // webView is assigned in onCreateView, so this code depends on onActivityCreated running after the view
      // exists.
      WebSettings webSettings = webView.getSettings();
      webSettings.setDefaultTextEncodingName("utf-8");
      webSettings.setBuiltInZoomControls(true);
      webSettings.setUseWideViewPort(true);
      webView.setInitialScale(1);
      webSettings.setDefaultFontSize(5);
      webSettings.setTextSize(WebSettings.TextSize.SMALLER);
      // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to a
      // browser.
      webView.setWebViewClient(new WebViewClient());
      webView.loadUrl(url);
      if (showDialog){
        AppUtils.showAlert(getActivity(), "Login","To register,  you must accept the Terms & Conditions...",null);
      }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView=inflater.inflate(R.layout.terms_and_conditions, null);
    webView = rootView.findViewById(R.id.webView);
      acceptButton = rootView.findViewById(R.id.btnAccept);
      acceptButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // The answer is passed back only through this static flag; no activity result is set
              // before finishing.
              AppUtils.termsAccepted=true;
              getActivity().finish();
          }
      });
      declineButton = rootView.findViewById(R.id.btnDecline);
      declineButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              AppUtils.termsAccepted=false;
              getActivity().finish();
          }
      });
  	return rootView;
  }

  @Override
  public String toString(){
    return "CompanyInfoFragment";
  }

}
