/*
 * Reads a Firebase Dynamic Link from an incoming Intent and passes the value of its host_userid
 * query parameter to EventManager. Resolution is asynchronous: handleIntent only registers success
 * and failure listeners, and the outcome arrives later in those callbacks. Failures at each stage
 * are logged or printed, and nothing is returned to the caller.
 */
package utils;

import android.content.Intent;
import android.net.UrlQuerySanitizer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.dradevik.mcpeaddons.event.EventManager;

public class DynamicLinkManager {
    private static DynamicLinkManager instance;
    public static DynamicLinkManager getInstance(){
        synchronized (DynamicLinkManager.class){
            if(instance == null){
                instance = new DynamicLinkManager();
            }
            return instance;
        }
    }

    public void checkLinkStatus(String dynamicLinkStr, OnCompleteListener completeListener){
    }

    public void handleIntent(Intent intent){
        // Catches exceptions thrown while getting the Firebase instance or registering the
        // listeners. Errors during resolution reach onFailure instead.
        try{
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            LogUtils.log(LogUtils.getTag(),"DYNAMIC LINK CHECK : "+pendingDynamicLinkData);
                            // The data is null when the Intent carries no dynamic link, as on an
                            // ordinary app launch, so nothing is forwarded then.
                            if(pendingDynamicLinkData != null){
                                LogUtils.log(LogUtils.getTag(),"DYNAMIC LINK CHECK URL : "+pendingDynamicLinkData.getLink());
                                if(pendingDynamicLinkData.getLink() != null){
                                    try{
                                        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(pendingDynamicLinkData.getLink().toString());
                                        // getValue returns null when the link has no host_userid
                                        // parameter, and that null is still passed to
                                        // EventManager.
                                        String result = sanitizer.getValue("host_userid");
                                        LogUtils.log(LogUtils.getTag(),"DYNAMIC LINK QUERY :: "+result);
                                        EventManager.getInstance().setHostUserId(result);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            LogUtils.log(LogUtils.getTag(),"DYNAMIC LINK CHECK FAILED : "+e.getMessage());
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
