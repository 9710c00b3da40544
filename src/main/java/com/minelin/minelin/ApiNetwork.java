/*
 * Holds every fixed network setting the app uses: full endpoint URLs for the streaming backend's
 * auth, v1 and v3 API paths, asset and image hosts, settings for the Novage peer-to-peer SDK, and
 * headers for stream playback. All fields are static final primitives or Strings, so Java inlines
 * them as compile-time constants into the classes that read them. After changing one, those
 * classes must be recompiled too. The class keeps no mutable state and needs no call order. Its
 * only method wraps the video-on-demand Referer into a header map.
 */
package com.minelin.minelin;

import java.util.Collections;
import java.util.Map;

public class ApiNetwork {
    public static final String APPLOG = "https://api.streamhub.example/api/v3/applog";
    /**
     * Many constants below begin with this same /api/auth text, but each is a complete literal
     * rather than a concatenation with BASE_URL. Editing BASE_URL therefore leaves them all
     * unchanged.
     */
    public static final String BASE_URL = "https://api.streamhub.example/api/auth";
    /**
     * A trailing slash marks a prefix. Appending a segment such as "42" gives ".../recommand/42"
     * with no extra separator. The same pattern holds for the other slash-terminated constants
     * here.
     */
    public static final String MOVIE_RECOMMEND = "https://api.streamhub.example/api/auth/recommand/";
    public static final String BANNER = "https://api.streamhub.example/api/v3/banners";
    public static final String ANNOUNCEMENT = "https://api.streamhub.example//api/v3/announces";
    public static final String CATEGORY_ALL_MOVIE_V3 = "https://api.streamhub.example/api/v3/movies/";
    public static final String CATEGORY_DETAIL = "https://api.streamhub.example/api/auth/cat/";
    public static final String CATEGORY_MOVIE = "https://api.streamhub.example/api/auth/category/movie/";
    public static final String CATEGORY_SERIES = "https://api.streamhub.example/api/auth/category/series/";
    public static final String CATEGORY_KARAOKE = "https://api.streamhub.example/api/auth/category/karaoke/";
    public static final String CATEGORY_AV = "https://api.streamhub.example/api/auth/category/av/";
    public static final String CATEGORY_TV = "https://api.streamhub.example/api/auth/category/tv/";
    public static final String MOVIE_ACTOR = "https://api.streamhub.example/api/auth/movieactor/";
    public static final String MOVIE_SEARCH = "https://api.streamhub.example/api/auth/search/";
    public static final String MOVIE_GENRE = "https://api.streamhub.example/api/v3/genre/movies/";
    public static final String MOVIE_YEAR = "https://api.streamhub.example/api/v3/movie/year/";
    public static final String MOVIE_V3 = "https://api.streamhub.example/api/v3/movie/";
    public static final String SERIES_BY_ID = "https://api.streamhub.example/api/v3/series/";
    /**
     * Unlike MOVIE_SEARCH, this URL has no trailing slash. It cannot be swapped in for
     * MOVIE_SEARCH where a segment is appended directly.
     */
    public static final String MOVIE_SEARCH_V3 = "https://api.streamhub.example/api/v3/search";
    public static final String MOVIE_ACTOR_V3 = "https://api.streamhub.example/api/v3/actor/movies/";
    public static final String FOOTBALL = "https://api.streamhub.example/api/auth/football";
    public static final String FOOTBALL2 = "https://api.streamhub.example/api/auth/football2";
    public static final String FOOTBALL_V3 = "https://api.streamhub.example/api/v3/football";
    public static final String FOOTBALL2_V3 = "https://api.streamhub.example/api/v3/football2";

    public static final String CATEGORY = "https://api.streamhub.example/api/auth/category/";
    public static final String MOVIE = "https://api.streamhub.example/api/auth/movie/";
    public static final String MOVIE_FAVORITE = "https://api.streamhub.example/api/auth/movie/favorite";
    public static final String MOVIE_SOURCE = "https://api.streamhub.example/api/auth/loadmovie/";
    public static final String MOVIE_REDIRECT = "https://api.streamhub.example/api/v1/movie4k/playlist.m3v8";
    public static final String EPISODE_SELECT = "https://api.streamhub.example/api/auth/loadepisode/";
    public static final String TV_PROTECT = "https://api.streamhub.example/api/auth/protect/tv";
    public static final String TV = "https://api.streamhub.example/api/auth/tv";
    /**
     * Holds exactly the same string as CATEGORY_TVS_V3. The two are separate literals, so an edit
     * to one does not carry over to the other.
     */
    public static final String TV_BY_CAT = "https://api.streamhub.example/api/v3/tvs/category/";
    /**
     * Sits on a different host from the API and names one complete image file, so it is used as is
     * and not as a prefix.
     */
    public static final String DEFAULT_TV_ICON = "https://s3.tvhub.example/images/tv/logo.png";
    public static final String TV_CODE = "https://api.streamhub.example/api/auth/tv/code";
    public static final String TV_FOOTBALL = "https://api.streamhub.example/api/auth/tv/football";
    public static final String AUTH_LOGIN_MAC = "https://api.streamhub.example/api/v3/loginmac";
    public static final String AUTH_LOGIN = "https://api.streamhub.example/api/v3/login";
    public static final String KEEPALIVE = "https://api.streamhub.example/api/v3/keepalive";
    public static final String AUTH_OTP = "https://api.streamhub.example/api/auth/otp";
    public static final String AUTH_REGISTER = "https://api.streamhub.example/api/auth/register";
    public static final String AUTH_CHECK = "https://api.streamhub.example/api/auth/member/check/vip";
    public static final String AUTH_LOG = "https://api.streamhub.example/api/auth/member/log";
    public static final String AUTH_LOGOUT = "https://api.streamhub.example/api/auth/logout";
    public static final String AUTH_CHANGE_PASS_VIP = "https://api.streamhub.example/api/auth/member/vip/change";
    public static final String AUTH_CHANGE_PASS = "https://api.streamhub.example/api/auth/member/password/change";
    public static final String AUTH_VIP = "https://api.streamhub.example/api/auth/member/vip/verify";
    public static final String SUBMIT_PACKAGE = "https://api.streamhub.example/api/auth/member/package";
    public static final String SUBMIT_TOPUP = "https://api.streamhub.example/api/auth/member/topup";
    public static final String SUBMIT_PINCODE = "https://api.streamhub.example/api/auth/member/pincode";
    public static final String MOVIE_CONTINUE = "https://api.streamhub.example/api/v3/movies/continue";
    /**
     * Already carries a fixed path segment and an open page query. Appending a page number such as
     * 2 yields ".../movies/320?page=2".
     */
    public static final String CATEGORY_CONTINUE = "https://api.streamhub.example/api/v3/category/movies/320?page=";
    public static final String SUBMIT_TRANSFER = "https://api.streamhub.example/api/auth/member/transfer";
    public static final String PACKAGE_LIST = "https://api.streamhub.example/api/v3/packages";
    /**
     * Equals PACKAGE_LIST plus a "?type=point" query, but it is written out in full. A host or
     * path change must be made in both.
     */
    public static final String PACKAGE_POINT_LIST = "https://api.streamhub.example/api/v3/packages?type=point";
    public static final String TOPUP_HISTORY = "https://api.streamhub.example/api/v3/topups";
    public static final String REDEEM_REQUEST = "https://api.streamhub.example/api/v3/redeem";
    public static final String SEASON_SELECT = "https://api.streamhub.example/api/auth/loadseason/";
    public static final String REPORT_PROBLEM = "https://api.streamhub.example/api/auth/movie/report";

    public static final String HISTORY = "https://api.streamhub.example/api/v3/history/";

    /**
     * Has no trailing slash. A relative path joined to it must start with "/", for example
     * "/a.png" giving ".../assets/a.png".
     */
    public static final String IMAGE_URL = "https://s3.streamhub.example/assets";
    public static final String QRCODE = "https://api.streamhub.example/api/v1/promptpay/";
    public static final String QRCODE_V2 = "https://api.streamhub.example/api/v1/qr/";
    /**
     * Unlike the URLs around it, this is a plain value kept as a String. It can be concatenated or
     * put into a string map without conversion.
     */
    public static final String APP_ID = "1";
    public static final String TV_V3 = "https://api.streamhub.example/api/v3/tv";
    public static final String PAYMENT_INFO = "https://api.streamhub.example/api/v3/payments/info";
    public static final String SEASON_V3 = "https://api.streamhub.example/api/v3/series/seasons/";
    public static final String SEASON2_V3 = "https://api.streamhub.example/api/v3/series/seasons2/";

    /**
     * Every API URL in this class starts with this text. Because they are literals and not built
     * from DOMAIN, changing DOMAIN alone moves none of them.
     */
    public static final String DOMAIN = "https://api.streamhub.example/";
    public static final String CATEGORY_V3 = "https://api.streamhub.example/api/v3/categories";
    public static final String CATEGORY_TVS_V3 = "https://api.streamhub.example/api/v3/tvs/category/";
    public static final String TV_ALL_V3 = "https://api.streamhub.example/api/v3/tvs";
    public static final String TV_STREAM = "https://api.streamhub.example/api/v3/streamtv/";
    public static final String SETTING = "https://api.streamhub.example/api/v3/settings";
    public static final String USER = "https://api.streamhub.example/api/v3/user";
    public static final String REFRESH = "https://api.streamhub.example/api/v3/refresh";
    public static final String STREAM_URL = "https://api.streamhub.example/api/v3/stream/";
    public static final String PROMOTION = "https://api.streamhub.example/api/v3/promotions";
    public static final String ADD_BANK = "https://api.streamhub.example/api/v3/bank_accounts";
    public static final String FORGET_PASSWORD = "https://api.streamhub.example/api/v1/forgetpassword";
    public static final String RESET_PASSWORD = "https://api.streamhub.example/api/v1/resetpassword";
    public static final String CHECK_APK = "https://api.streamhub.example/api/auth/check/version";
    public static final String MOVIE_RECOMMEND_V3 = "https://api.streamhub.example/api/v3/recommend/";
    public static final String MOVIE_BY_ID_V3 = "https://api.streamhub.example/api/v3/movie/get/";
    public static final String MOVIE_DETAIL_BY_ID_V3 = "https://api.streamhub.example/api/v3/movie/detail/";

    public static final String FOOTBALL_MATCH_BY_LEAGUE = "https://api.streamhub.example/api/v3/football/matches/";
    /**
     * Has no trailing slash, unlike the football match prefix above. A league segment would need
     * its own "/" before it.
     */
    public static final String MUAY_MATCH_BY_LEAGUE = "https://api.streamhub.example/api/v3/muay";


    // Novage Android SDK
    public static final int NOVAGE_SERVER_PORT = 8081;
    public static final String NOVAGE_TRACKER_HOST = "log.p2psupport.example";
    /**
     * A JSON object stored as one Java string, with every inner quote escaped as \" so it stays
     * valid JSON. It sets live mode, a swarm id, and concurrent download counts of 3 for HTTP and
     * 5 for P2P. It also holds retry counts, segment cache limits, the tracker list and WebRTC ICE
     * servers. Keys ending in Ms take millisecond values, such as 400 for P2P and 3000 for HTTP
     * no-bytes timeouts. Any edit must keep the braces and escapes balanced, or parsing the text
     * as JSON will fail.
     */
    public static final String NOVAGE_CORE_CONFIG = "{\"isLive\": true,\"swarmId\": \"tv-<id>\",\"simultaneousHttpDownloads\": 3,\"simultaneousP2PDownloads\": 5,\"p2pNotReceivingBytesTimeoutMs\": 400,\"httpNotReceivingBytesTimeoutMs\": 3000,\"httpErrorRetries\": 3,\"p2pErrorRetries\": 2,\"cachedSegmentExpiration\": 100000,\"cachedSegmentsCount\": 30,\"p2pSegmentDownloadTimeout\": 40000,\"announceTrackers\": [\"wss://log.p2psupport.example\"],\"rtcConfig\": {\"iceServers\": [{\"urls\": [\"stun:stun.p2psupport.example:3478\", \"stun:stun.l.google.com:19302\"]},{\"urls\": [\"turn:turn.p2psupport.example:3478?transport=udp\"], \"username\": \"TURN_USERNAME\", \"credential\": \"TURN_CREDENTIAL\"},{\"urls\": [\"turn:turn2.p2psupport.example:3478?transport=udp\"], \"username\": \"TURN_USERNAME\", \"credential\": \"TURN_CREDENTIAL\"}]}}";

    // App update download URL
    public static final String DOWNLOAD_APK_INFO = "https://api.streamhub.example/api/v1/download/apk";

    // Stream headers
    public static final String STREAM_REFERER = "https://streamhub.example/";
    /**
     * A separate Referer from STREAM_REFERER, and the one that vodStreamHeaders returns.
     */
    public static final String VOD_STREAM_REFERER = "https://vodsite.example/";
    /**
     * A browser-style mobile user-agent string. Neither it nor STREAM_REFERER goes into the map
     * from vodStreamHeaders; a caller that needs them must add them itself.
     */
    public static final String STREAM_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Builds a header map holding only the Referer entry, keyed by the exact header name "Referer"
     * with VOD_STREAM_REFERER as its value.
     */
    public static Map<String, String> vodStreamHeaders() {
        // Collections.singletonMap returns an immutable one-entry map, and each call makes a new
        // one. Calling put on it throws UnsupportedOperationException, so a caller adding more
        // headers must first copy it into a mutable map such as a HashMap.
        return Collections.singletonMap("Referer", VOD_STREAM_REFERER);
    }

}
