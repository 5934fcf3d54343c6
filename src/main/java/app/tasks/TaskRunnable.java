package app.tasks;

import android.os.HandlerThread;
import android.widget.ImageView;
import android.widget.Toast;

import logging.Logger;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.AgreementLoader;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOICommentsGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;
import com.cyrotia.mtg.model.misc.QRCodeData;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs one of several background or UI tasks on a target, selected by {@code kind}.
 */
public final class TaskRunnable implements Runnable
{
    public final int kind;
    public final Object target;

    public TaskRunnable( final Object target, final int kind ) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch ( this.kind )
        {
            case 1: {
                final HandlerThread handlerThread = ( HandlerThread ) this.target;
                try {
                    HttpRequestHelper.setToken( HotelInfoPreferences.getToken() );
                    final ResponseData sendGetRequestInOwnThread = HttpRequestHelper.sendGetRequestInOwnThread( "https://api.example/rest/partner/contextvalues/" + AppPreferences.instance.getHotelId() );
                    if ( sendGetRequestInOwnThread != null && sendGetRequestInOwnThread.getCode() == 200 ) {
                        final Map body = sendGetRequestInOwnThread.getBody();
                        if ( body != null && !body.isEmpty() ) {
                            final TreeMap<String, Object> treeMap = new TreeMap<String, Object>( body );
                            // Wait up to 100 seconds for the app data container to be updated
                            for ( int n = 0; n < 100; ++n ) {
                                if ( AppData.getInstance().getContainer() != null && AppData.getInstance().getWasContainerUpdated() ) {
                                    synchronized ( FirebaseService.contextValuesLock ) {
                                        final Map<String, String> stringMap = AppPreferences.instance.getStringMap( "secondsConditionsMap" );
                                        final String hotelId = AppPreferences.instance.getHotelId();
                                        String s;
                                        if ( ( ( HashMap ) stringMap ).get( hotelId ) != null ) {
                                            s = ( String ) ( ( HashMap ) stringMap ).get( AppPreferences.instance.getHotelId() );
                                        }
                                        else {
                                            s = null;
                                        }
                                        final Map<String, String> stringMap2 = AppPreferences.instance.getStringMap( "partnersInAlterMode" );
                                        boolean b = false;
                                        final StringBuilder sb = new StringBuilder();
                                        for ( final Map.Entry<String, Object> entry : treeMap.entrySet() ) {
                                            if ( entry.getKey() != null && entry.getValue() != null ) {
                                                final String string = entry.getValue().toString();
                                                if ( !sb.toString().isEmpty() ) {
                                                    sb.append( "@@" );
                                                }
                                                sb.append( entry.getKey() );
                                                sb.append( ":" );
                                                sb.append( string );
                                                if ( s == null ) {
                                                    continue;
                                                }
                                                if ( !entry.getKey().equals( s ) || !string.equals( "true" ) ) {
                                                    continue;
                                                }
                                                b = true;
                                            }
                                        }
                                        final String hotelId2 = AppPreferences.instance.getHotelId();
                                        final String s2 = ( String ) ( ( HashMap ) stringMap2 ).get( hotelId2 );
                                        if ( b ) {
                                            if ( s2 != null && s2.equals( "state_0" ) ) {
                                                ( ( HashMap ) stringMap2 ).put( AppPreferences.instance.getHotelId(), "state_1" );
                                            }
                                        }
                                        else if ( s2 != null && s2.equals( "state_2" ) ) {
                                            ( ( HashMap ) stringMap2 ).put( AppPreferences.instance.getHotelId(), "state_3" );
                                        }
                                        ( ( HashMap ) stringMap2 ).put( AppPreferences.instance.getHotelId() + "_cv", sb.toString() );
                                        AppPreferences.instance.setMap( stringMap2, "partnersInAlterMode" );
                                    }
                                    FirebaseService.contextValuesLoaded = true;
                                    return;
                                }
                                try {
                                    Thread.sleep( 1000L );
                                }
                                catch ( InterruptedException ex ) {
                                }
                            }
                            return;
                        }
                    }
                }
                catch ( Exception obj ) {
                    Logger.error( "FirebaseService", "Exception!!!", obj );
                }
                finally {
                    FirebaseService.contextValuesState.set( 3 );
                    handlerThread.quit();
                }
                return;
            }
            case 2: {
                final AGActionBarActivity agActionBarActivity = ( AGActionBarActivity ) this.target;
                synchronized ( agActionBarActivity ) {
                    if ( agActionBarActivity.beaconScanner != null ) {
                        agActionBarActivity.beaconScanner.hasUnreadNews = false;
                    }
                    final String hotelId3 = AppPreferences.instance.getHotelId();
                    if ( hotelId3 != null ) {
                        final AppDataContainer container = AppData.getInstance().getContainer();
                        if ( container != null && AppData.getInstance().getWasContainerUpdated() ) {
                            final HotelInfoDoc hotelInfoDoc = container.hotelInfoDoc;
                            if ( hotelInfoDoc != null ) {
                                final String newsNodeId = hotelInfoDoc.newsNodeId;
                                if ( newsNodeId != null && !newsNodeId.isEmpty() ) {
                                    try {
                                        ImageView imageView;
                                        if ( ( imageView = ( ImageView ) agActionBarActivity.findViewById( R.id.unreadNewsMessagesSign ) ) == null && agActionBarActivity.parentActivity != null ) {
                                            imageView = ( ImageView ) agActionBarActivity.parentActivity.findViewById( R.id.unreadMessagesSign );
                                        }
                                        if ( imageView != null ) {
                                            final long newsUpdatedTs = container.hotelInfoDoc.newsUpdatedTs;
                                            final String s3 = ( String ) ( ( HashMap ) AppPreferences.instance.getStringMap( "newsLastVisitTimes" ) ).get( hotelId3 );
                                            long long1 = 0L;
                                            if ( s3 != null ) {
                                                long1 = Long.parseLong( s3 );
                                            }
                                            if ( long1 != 0L && long1 >= newsUpdatedTs ) {
                                                imageView.setVisibility( 8 );
                                            }
                                            else {
                                                imageView.setVisibility( 0 );
                                                if ( agActionBarActivity.beaconScanner != null ) {
                                                    agActionBarActivity.beaconScanner.hasUnreadNews = true;
                                                }
                                                imageView.invalidate();
                                            }
                                            imageView.invalidate();
                                        }
                                    }
                                    catch ( Exception obj2 ) {
                                        Logger.error( "AGActionBarActivity", "Exception!!!", obj2 );
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 3: {
                AgreementLoader.hideSpinner( ( AgreementLoader ) this.target );
                return;
            }
            case 4: {
                final WebActivity2 webActivity2 = ( WebActivity2 ) this.target;
                int i = WebActivity2.NO_FLAG;
                try {
                    webActivity2.isFromLink = true;
                    webActivity2.hasLaunched = true;
                    webActivity2.historyFetched = false;
                    final Map<String, String> stringMap3 = AppPreferences.instance.getStringMap( "partnersData" );
                    HttpRequestHelper.setToken( HotelInfoPreferences.getToken() );
                    final HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put( "language", AppPreferences.instance.getCurrentLanguage() );
                    final ResponseHolder sendHttpRequest = HttpRequestHelper.sendHttpRequest( "https://api.example/rest/auth/getDownloadHistory", hashMap, QRCodeData.class );
                    if ( sendHttpRequest != null && sendHttpRequest.getResponse() != null && ( ( QRCodeData ) sendHttpRequest.getResponse() ).getDownloadPartnerHistory() != null ) {
                        final List<DownloadPartnerInfo> downloadPartnerHistory = ( ( QRCodeData ) sendHttpRequest.getResponse() ).getDownloadPartnerHistory();
                        if ( downloadPartnerHistory != null && !downloadPartnerHistory.isEmpty() ) {
                            synchronized ( WebActivity2.class ) {
                                webActivity2.recognizedCount = downloadPartnerHistory.size();
                                if ( webActivity2.recognizedCount > ( ( HashMap ) stringMap3 ).size() ) {
                                    final QRResponseDataHolder qrResponseDataHolder = new QRResponseDataHolder();
                                    qrResponseDataHolder.setDownloadPartnerHistory( downloadPartnerHistory );
                                    AGActionBarActivity.buildPartnersData( qrResponseDataHolder );
                                }
                            }
                        }
                    }
                }
                catch ( Error | Exception ex2 ) {
                    Logger.error( "WebActivity2", "Exception!!!", ex2 );
                }
                finally {
                    webActivity2.historyFetched = true;
                }
                return;
            }
            case 5: {
                final ChatSessionActivity chatSessionActivity = ( ChatSessionActivity ) this.target;
                int j = ChatSessionActivity.NO_FLAG;
                Toast.makeText( chatSessionActivity, "Error connecting to " + chatSessionActivity.openViduUrl, 1 ).show();
                chatSessionActivity.onBackPressed();
                return;
            }
            case 6: {
                final CustomHolderMessagesActivity customHolderMessagesActivity = (CustomHolderMessagesActivity) this.target;
                final String lastGeneratedRandomString = CustomHolderMessagesActivity.lastGeneratedRandomString;
                app.prefs.PreferenceWriteHelper.showToast( customHolderMessagesActivity, R.string.something_went_wrong );
                return;
            }
            case 7: {
                app.prefs.PreferenceWriteHelper.showToast( ( ( CustomHolderMessagesActivity.RequestCallback ) this.target ).outer, R.string.something_went_wrong );
                return;
            }
            case 8: {
                ( ( HotelInfoPOICommentsGridActivity ) this.target ).onScheduledUpdate();
                return;
            }
            case 9: {
                final HotelInfoServicesActivity hotelInfoServicesActivity = ( HotelInfoServicesActivity ) this.target;
                if ( hotelInfoServicesActivity.adapter != null && hotelInfoServicesActivity.items != null ) {
                    hotelInfoServicesActivity.adapter.notifyDataSetChanged();
                    hotelInfoServicesActivity.gridView.post( new ObfuscatedSwitchRunnable( hotelInfoServicesActivity, 9 ) );
                }
                else {
                    hotelInfoServicesActivity.pendingDataUpdate = true;
                }
                return;
            }
        }
    }
}
