/*
 * Shows one entry of a list of store info as a page: its HTML description in a WebView, plus an
 * icon when the store is near. newInstance stores the list in a static field shared by every
 * instance and stores the index in the new fragment. The index is saved to and restored from the
 * instance-state bundle, so a recreated fragment reads the same entry. A recreated fragment reads
 * whatever list newInstance last stored.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.List;

public class SpecialDescFragment extends Fragment
{
  private static List<StoreInfo2> specialList = new ArrayList<StoreInfo2>();
  
  private int position;
  /**
   * Threshold in the same unit as info.distance; entries below it show the near icon.
   */
  private int nearDistance = 200;
  
  public static SpecialDescFragment newInstance(int position, List<StoreInfo2> specialList)
  {
    SpecialDescFragment.specialList = specialList;
    SpecialDescFragment f = new SpecialDescFragment();
    
    f.position = position;
    
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A fragment recreated through the default constructor gets its position back here.
    if (savedInstanceState != null)
      position = savedInstanceState.getInt("position");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.s00_membership_card_special_des_item, null);    
    WebView webView = (WebView) view.findViewById(R.id.WebView);
    StoreInfo2 info = specialList.get(position);
    
    // The fixed base URL lets relative links and resources in the HTML resolve against that host.
    webView.loadDataWithBaseURL("http://store.example/", info.vipHtml, "text/html", "utf-8", "http://store.example/");
    webView.getSettings().setJavaScriptEnabled(true);

    // The distance is truncated to int before comparing, so 199.9 becomes 199 and shows the icon,
    // while 200.0 hides it.
    int distance = (int) info.distance;
    ImageView distanceIcon = (ImageView) view.findViewById(R.id.ImageView_200m);
    
    if (distance < nearDistance)
      distanceIcon.setVisibility(View.VISIBLE);
    else
      distanceIcon.setVisibility(View.INVISIBLE);
    
    return view;
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("position", position);
  }
}
