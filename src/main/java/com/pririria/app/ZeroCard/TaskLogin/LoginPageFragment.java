/*
 * Shows one image page of a multi-page introduction. newInstance sets the page index, onCreateView
 * picks a summary image for it, and onSaveInstanceState and onCreate carry the index across a
 * recreation of the fragment.
 */
package com.pririria.app.ZeroCard.TaskLogin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pririria.app.Barcode.R;

public class LoginPageFragment extends Fragment{
    
    private int pageIndex;
    /**
     * The system needs an empty public constructor to recreate the fragment; the index then comes
     * from the saved state in onCreate.
     */
    public LoginPageFragment() {
    }
    
    /**
     * The page index is kept in a field and in the saved state, so a fragment rebuilt by the
     * system after being destroyed comes back with its index.
     */
    public static LoginPageFragment newInstance(int pageIdx) {
        LoginPageFragment f = new LoginPageFragment();
        f.pageIndex = pageIdx;
        return f;
    }
    
    
    // Inflates the page and shows the summary image for this page index
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View pageView = inflater.inflate(R.layout.t_instruction_content, null);
        
        ImageView imageViewPage = (ImageView)pageView.findViewById(R.id.ImageView_Pic);
        
        // Indices 0 to 4 map to their own images, with index 3 using summary03_1; any other index
        // leaves the image as the layout defines it.
        switch(this.pageIndex){
            case 0:
                imageViewPage.setImageResource(R.drawable.summary01);
                break;

            case 1:
                imageViewPage.setImageResource(R.drawable.summary02);
                break;
            case 2:
                imageViewPage.setImageResource(R.drawable.summary03);
                break;
            case 3:
                imageViewPage.setImageResource(R.drawable.summary03_1);
                break;
                
            case 4:
                imageViewPage.setImageResource(R.drawable.summary05);
                break;
        }
        return pageView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a fresh one keeps the index set by
        // newInstance.
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt("pageIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This key must match the one read in onCreate.
        savedInstanceState.putInt("pageIndex", pageIndex);
    }


}
