/*
 * Spring service behind a link gateway: it creates single-use link records, checks later visits
 * against the stored session and timeout, manages page link definitions, stamp mappings for
 * merchants, share records for stamp card pages and auth key history. Request values arrive as
 * TAData keyed by request names. They are copied into column-keyed TAData rows and run through
 * CommonDao statements in the "gateway" namespace. Remote checks and registrations go through
 * Communicater or CommonService, using the client info that CommonService returns for function
 * "FCM". The main flow is that generateUnique inserts a history row with LINK_YN "N", then
 * getLinkInfoAndUpdateSession marks it used, stores the session and validates every later visit.
 * Many DB calls log the cause and rethrow it as ComBizException "C999".
 */
package com.sytadex.biz.fcm;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("gatewayService")
public class GatewayService {

    private static final Logger logger = LoggerFactory.getLogger(GatewayService.class);

    /**
     * Supplies the "FCM" client info for remote calls and performs the remote brand, merchant and
     * stamp registrations.
     */
    @Autowired
    CommonService commonService;

    @Resource(name = "commonDao")
    private CommonDao dao;

    /**
     * Config properties read here are server.fcm.url, system.type and system.region.
     */
    @Resource(name = "config")
    Properties prop;

    /**
     * 서비스 등록 여부 체크
     *
     * @param svcCd
     * @param appId
     * @return
     */
    public TAData checkService(String svcCd, String appId) {
        // Posts svcCd, appId and the fixed type "M" to the CSC "services/app" endpoint and hands
        // the response back unchanged; callers such as checkMerchant read "server_key" from that
        // response.
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("svcCd", svcCd);
        httpParams.put("appId", appId);
        httpParams.put("type", "M");

        return Communicater.communicateCSCServer("services/app", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("FCM"));
    }

    /**
     * 고유 페이지ID에 해당하는 레코드 정보 조회
     *
     * @param pageId
     * @return
     */
    public TAData getLinkInfo(String pageId) {
        // Returns the link definition row for a page; generateUnique reads its PAGE_DIV_CD and
        // LINK_URL to build the final URL.
        return dao.select("gateway.selectLinkInfo", pageId);
    }

    public TAData getClientInfo(String svcCd) {
        return dao.select("gateway.selectClientInfo", svcCd);
    }

    /**
     * 가맹점 정보 조회
     *
     * @param params
     * @param svcResult
     */
    public void checkMerchant(TAData params, TAData svcResult) {
        // trimToEmpty turns a null merchant into "", which fails the V0 test below and is sent
        // down the unique-ID path.
        String merchantId = StringUtils.trimToEmpty(params.getString("merchant"));
        String svcKey = svcResult.getString("server_key");
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("key", svcKey);

        // Only IDs that start with "V0" and are exactly 17 characters long are looked up by id.
        // For example, "V0" followed by 15 characters uses merchants/detail, while "V012" or a
        // 17-character ID starting with "X" uses merchants/detail/unique. Neither response is read
        // here.
        if (StringUtils.startsWith(merchantId, "V0") && merchantId.length() == 17) {
            httpParams.put("id", merchantId);
            Communicater.communicateCMSServer("merchants/detail", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("FCM"));
        } else {
            httpParams.put("unique", merchantId);
            Communicater.communicateCMSServer("merchants/detail/unique", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("FCM"));
        }
    }

    /**
     * 파라미터에 지정한 정보를 토대로 링크 ID 및 URL 생성
     *
     * @param params
     * @param svcCd
     * @param linkInfo
     * @return
     */
    public TAData generateUnique(TAData params, String svcCd, TAData linkInfo) {

        // The link ID is two dash-stripped UUIDs joined together, so it is twice the length of a
        // single stripped UUID. It is the key stored in LINK_ID and appended to the returned URL.
        String linkId = StringUtils.replace(UUIDUtils.generateUUID(), "-", "") + StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
        // The page ID falls back in order: "page", then "id" when page is blank, then "licenseId"
        // when id is also blank after trimming. For example, page " " with id null gives
        // licenseId.
        String pageId = params.getString("page");
        if (StringUtils.isBlank(pageId)) {
            pageId = params.getString("id");
        }

        if (StringUtils.isEmpty(StringUtils.trimToEmpty(pageId))) {
            pageId = params.getString("licenseId");
        }

        TAData linkHis = new TAData(false);
        linkHis.set("LINK_ID", linkId);
        linkHis.set("SVC_CD", svcCd);
        linkHis.set("PAGE_ID", pageId);
        linkHis.set("MCNT_ID", params.getString("merchant"));
        linkHis.set("USER_ID", params.getString("user"));
        linkHis.set("APP_ID", params.getString("application"));
        linkHis.set("RETURN_URL", params.getString("return"));

        String optionDatas = "";
        // The options value is cast to TAData, serialised to JSON and Base64-encoded from the
        // platform-default bytes. When "options" is absent, OPTION_DATAS is stored as "".
        if (params.containsKey("options")) {
            TAData options = (TAData) params.getObject("options");
            optionDatas = options.toJson().toString();
            optionDatas = Base64.encodeBase64String(optionDatas.getBytes());
        }
        linkHis.set("OPTION_DATAS", optionDatas);

        linkHis.set("AUTH_KEY", params.getString("authKey"));
        // New history rows start unused ("N") with status "00". getLinkHisAndUpdate later flips
        // LINK_YN to "Y" on first access.
        linkHis.set("LINK_YN", "N");
        linkHis.set("STAT_CD", "00");
        linkHis.set("LOADING_YN", params.getString("loadingYn"));
        linkHis.set("BG_COLOR", params.getString("bgColor"));
        linkHis.set("BG_OPACITY", params.getString("bgOpacity"));
        linkHis.set("DESC_TEXT", params.getString("description"));
        linkHis.set("EICON_YN", params.getString("eiconYn"));
        linkHis.set("LANG_CD", params.getString("lang"));
        linkHis.set("BG_ANI_YN", params.getString("animationYn"));

        // 생성된 링크 이력 정보 INSERT
        dao.insert("gateway.insertLinkHis", linkHis);

        TAData results = new TAData(false);

        results.set("PAGE_DIV_CD", linkInfo.getString("PAGE_DIV_CD"));

        String linkUrl = "";
        // URL shape depends on PAGE_DIV_CD. A, B and W get "/" plus the ID as a path segment. K
        // does the same unless LINK_URL ends in ".html". Any other code gets a uid query
        // parameter, so "page?a=1" becomes "page?a=1&uid=ID" and "page" becomes "page?uid=ID".
        if (StringUtils.equals(linkInfo.getString("PAGE_DIV_CD"), "A") ||
                StringUtils.equals(linkInfo.getString("PAGE_DIV_CD"), "B") ||
                StringUtils.equals(linkInfo.getString("PAGE_DIV_CD"), "W")) {

            linkUrl = linkInfo.getString("LINK_URL") + "/" + linkId;
        } else if (StringUtils.equals(linkInfo.getString("PAGE_DIV_CD"), "K")) {
            if (StringUtils.endsWith(linkInfo.getString("LINK_URL"), ".html")) {
                linkUrl = linkInfo.getString("LINK_URL");
            } else {
                linkUrl = linkInfo.getString("LINK_URL") + "/" + linkId;
            }
            // K also returns the ID on its own, because in the ".html" case the URL does not
            // contain it.
            results.set("linkId", linkId);
        } else {
            linkUrl = linkInfo.getString("LINK_URL");
            if (StringUtils.contains(linkUrl, "?")) {
                linkUrl += "&uid=" + linkId;
            } else {
                linkUrl += "?uid=" + linkId;
            }
        }

        results.set("linkUrl", linkUrl);

        if (logger.isInfoEnabled()) {
            logger.info("Linke URL = [" + linkUrl + "]");
        }

        return results;
    }

    /**
     * 인증 링크 이력 정보 조회 및 조회된 이력이 있는 경우 LINK_YN 값을 Y(사용한 상태)로 업데이트
     *
     * @param linkId
     * @return
     */
    public TAData getLinkHisAndUpdate(String linkId) {
        // On first access the DB row is set to "Y", but the returned object is put back to "N".
        // The caller can therefore tell that this call consumed the link. A row that was already
        // "Y" comes back as "Y". Null is returned when no row exists.
        TAData linkHis = getLinkHis(linkId);

        if (linkHis != null && StringUtils.equals(linkHis.getString("LINK_YN"), "N")) {
            linkHis.set("LINK_YN", "Y");
            dao.update("gateway.updateLinkHis", linkHis);
            linkHis.set("LINK_YN", "N");
        }

        return linkHis;
    }

    /**
     * 인증 링크 이력 정보 조회
     *
     * @param linkId
     * @return
     */
    public TAData getLinkHis(String linkId) {
        // A blank LANG_CD is filled from INFO_LANG_CD of the same result row, so callers always
        // read the language from LANG_CD.
        TAData linkHis = dao.select("gateway.selectLinkHis", linkId);

        if (linkHis != null && StringUtils.isBlank(linkHis.getString("LANG_CD"))) {
            linkHis.set("LANG_CD", linkHis.getString("INFO_LANG_CD"));
        }

        return linkHis;
    }

    /**
     * 마지막 인증 링크 이력 정보 조회
     *
     * @param linkHis
     * @return
     */
    public String getLastLinkId(TAData linkHis) {
        // Returns null both when the query finds nothing and when it returns an empty row.
        TAData lastLinkHis = dao.select("gateway.selectLinkHisLast", linkHis);

        if (lastLinkHis != null && !lastLinkHis.isEmpty()) {
            return lastLinkHis.getString("LINK_ID");
        } else {
            return null;
        }
    }

    /**
     * 세션 정보 업데이트
     *
     * @param linkHis
     * @param sessionId
     * @param sessionTimeout
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateSession(TAData linkHis, String sessionId, long sessionTimeout) {
        // The caller's row object is changed in place, so it carries the new session ID and
        // timeout after the update.
        linkHis.set("SESN_ID", sessionId);
        linkHis.set("SESN_TO", sessionTimeout);
        dao.update("gateway.updateLinkHisForSession", linkHis);
    }

    /**
     * 토큰 정보 업데이트
     *
     * @param linkHis
     * @param token
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateToken(TAData linkHis, String token) {
        // Sets TOKEN on the caller's row and persists it with the token-specific update statement.
        linkHis.set("TOKEN", token);
        dao.update("gateway.updateLinkHisForToken", linkHis);
    }

    /**
     * 상태 정보 업데이트
     *
     * @param linkHis
     * @param statusCode
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(TAData linkHis, String statusCode) {
        // Sets STAT_CD on the caller's row and persists it; generateUnique creates rows with "00".
        linkHis.set("STAT_CD", statusCode);
        dao.update("gateway.updateLinkHisForStatus", linkHis);
    }

    /**
     * 스탬프 카드 정보 페이지 URL 공유용 정보 생성
     *
     * @param params
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public String generateShareInfo(TAData params) {
        // The long share ID is used only to build the share URL. The stored and returned SHARE_ID
        // is the upper-cased hex of a 32-bit murmur3 hash of that URL, giving 8 characters. The
        // hash uses the platform default charset.
        String shareId = StringUtils.replace(UUIDUtils.generateUUID(), "-", "") + StringUtils.replace(UUIDUtils.generateUUID(), "-", "");

        String fcmUrl = prop.getProperty("server.fcm.url");
        if (!StringUtils.endsWith(fcmUrl, "/")) {
            fcmUrl += "/";
        }

        String url = fcmUrl + "skit/taiwan/twm/share/view/" + shareId;
        String shortId = StringUtils.upperCase(Hashing.murmur3_32().hashString(url, Charset.defaultCharset()).toString());

        try {
            TAData shareInfo = new TAData(false);
            shareInfo.set("SHARE_ID", shortId);
            shareInfo.set("SVC_CD", params.getString("service"));
            shareInfo.set("CUST_ID", params.getString("id"));
            shareInfo.set("FUNC_KEY", params.getString("funckey"));
            // New share records start with status "1"; getShareInfo may later move them to "2".
            shareInfo.set("STAT_CD", "1");

            dao.insert("gateway.insertCustStampCardShareInfo", shareInfo);

            return shortId;
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 스탬프 카드 정보 페이지 URL 공유용 정보 조회
     *
     * @param shareId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TAData getShareInfo(String shareId) {
        TAData shareInfo = null;

        try {
            // A missing share record returns null without any further queries.
            shareInfo = dao.select("gateway.selectCustStampCardShareInfo", shareId);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // Only records still at status "1" are re-checked. If the second, ByTime query returns a
        // row for the same ID, the status becomes "2" in both the DB and the returned object.
        // Otherwise the record is returned unchanged.
        if (shareInfo != null && StringUtils.equals(shareInfo.getString("STAT_CD"), "1")) {
            TAData tmp = null;

            try {
                tmp = dao.select("gateway.selectCustStampCardShareInfoByTime", shareId);
            } catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }

            if (tmp != null) {
                shareInfo.set("STAT_CD", "2");

                try {
                    dao.update("gateway.updateCustStampCardShareInfo", shareInfo);
                } catch (Exception e) {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
            }
        }

        return shareInfo;
    }

    /**
     * 서비스 API Key 반환
     *
     * @param params
     * @return
     */
    public String getServiceKey(TAData params) {
        // Unlike checkService, only appId is posted, with no svcCd or type. The key is read from
        // "server_key" in the CSC response.
        String appId = params.getString("application");

        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("appId", appId);
        TAData svcResult = Communicater.communicateCSCServer("services/app", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("FCM"));

        String svcKey = svcResult.getString("server_key");

        return svcKey;
    }

    /**
     * 스탬프 카드 정보 조회
     *
     * @param params
     * @param svcCd
     * @return
     */
    public List<TAData> getStampCardList(TAData params, String svcCd) {
        try {
            // Filters by service code and the optional "searchWord", which is passed through even
            // when null. The rally, roulette and promotion lists below use the same two parameters
            // against their own queries.
            TAData queryParams = new TAData(false);
            queryParams.set("SVC_CD", svcCd);
            queryParams.set("SEARCH_WORD", params.getString("searchWord"));

            return dao.selectList("gateway.selectStampCardList", queryParams);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 스탬프 랠리 정보 조회
     *
     * @param params
     * @param svcCd
     * @return
     */
    public List<TAData> getStampRallyList(TAData params, String svcCd) {
        try {
            TAData queryParams = new TAData(false);
            queryParams.set("SVC_CD", svcCd);
            queryParams.set("SEARCH_WORD", params.getString("searchWord"));

            return dao.selectList("gateway.selectStampRallyList", queryParams);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 스탬프 룰렛 정보 조회
     *
     * @param params
     * @param svcCd
     * @return
     */
    public List<TAData> getStampRouletteList(TAData params, String svcCd) {
        try {
            TAData queryParams = new TAData(false);
            queryParams.set("SVC_CD", svcCd);
            queryParams.set("SEARCH_WORD", params.getString("searchWord"));

            return dao.selectList("gateway.selectStampRouletteList", queryParams);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 프로모션 정보 조회
     *
     * @param params
     * @param svcCd
     * @return
     */
    public List<TAData> getPromotionList(TAData params, String svcCd) {
        try {
            TAData queryParams = new TAData(false);
            queryParams.set("SVC_CD", svcCd);
            queryParams.set("SEARCH_WORD", params.getString("searchWord"));

            return dao.selectList("gateway.selectPromotionList", queryParams);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 링크 정보 조회 & 현재 세션 정보 업데이트
     *
     * @param linkId
     * @param sessionId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TAData getLinkInfoAndUpdateSession(String linkId, String sessionId, int sessionTimeout) {
        // The order of checks matters. getLinkHisAndUpdate consumes the link first, so only the
        // very first call sees LINK_YN "N". An unknown link ID fails with ER92.
        TAData linkHis = getLinkHisAndUpdate(linkId);

        if (linkHis == null) {
            logger.error("Invalid link id : " + linkId);
            throw new ComBizException("ER92");
        }

        // On any repeat visit the caller must present the same non-empty session ID that was
        // stored. Otherwise S001 is thrown, carrying RETURN_URL as "scheme" so the caller can send
        // the user back.
        if (!StringUtils.equals(linkHis.getString("LINK_YN"), "N")) {
            if (StringUtils.isEmpty(sessionId) || !StringUtils.equals(linkHis.getString("SESN_ID"), sessionId)) {
                logger.error("Reuse link : " + linkId + ". session id is empty or not match session id");

                TAData results = new TAData(false);
                results.set("scheme", linkHis.getString("RETURN_URL"));
                throw new ComBizException("S001", results);
            }
            // A timeout of 0 or less disables the age check. Otherwise the dates are read as
            // yyyyMMdd and the times as HHmmss by fixed substrings. The month has 1 subtracted
            // because GregorianCalendar months count from zero.
            if (linkHis.getLong("SESN_TO") > 0) {
                GregorianCalendar startCalandar = new GregorianCalendar();
                startCalandar.set(Integer.parseInt(linkHis.getString("LINK_DT").substring(0, 4)), Integer.parseInt(linkHis.getString("LINK_DT").toString().substring(4, 6)) - 1, Integer.parseInt(linkHis.getString("LINK_DT").toString().substring(6)), Integer.parseInt(linkHis.getString("LINK_TM").toString().substring(0, 2)), Integer.parseInt(linkHis.getString("LINK_TM").toString().substring(2, 4)), Integer.parseInt(linkHis.getString("LINK_TM").toString().substring(4)));
                GregorianCalendar endCalandar = new GregorianCalendar();
                endCalandar.set(Integer.parseInt(linkHis.getString("CUR_DT").substring(0, 4)), Integer.parseInt(linkHis.getString("CUR_DT").toString().substring(4, 6)) - 1, Integer.parseInt(linkHis.getString("CUR_DT").toString().substring(6)), Integer.parseInt(linkHis.getString("CUR_TM").toString().substring(0, 2)), Integer.parseInt(linkHis.getString("CUR_TM").toString().substring(2, 4)), Integer.parseInt(linkHis.getString("CUR_TM").toString().substring(4)));

                // Elapsed seconds run from link creation to the current time as returned by the
                // query. Example: LINK_TM 101500 and CUR_TM 102030 on the same day give 330. With
                // SESN_TO 300 that raises S002, and with SESN_TO 330 it passes, because only a
                // strictly larger gap fails.
                long diffSec = (endCalandar.getTimeInMillis() - startCalandar.getTimeInMillis()) / 1000;
                if (linkHis.getLong("SESN_TO") < diffSec) {
                    logger.error("Session Timeout : " + linkId + "(" + linkHis.getLong("SESN_TO") + ")");

                    TAData results = new TAData(false);
                    results.set("scheme", linkHis.getString("RETURN_URL"));
                    throw new ComBizException("S002", results);
                }
            }
        } else if (StringUtils.isNotEmpty(sessionId)) {
            // The session is recorded only on first access, and only when a session ID was given.
            // That stored ID is what later visits are compared against.
            updateSession(linkHis, sessionId, sessionTimeout);
        }

        return linkHis;
    }

    /**
     * 링크 정보 생성 (스탬프 목록이 있는 경우 가맹점 스탬프 정보도 생성)
     *
     * @param params
     * @param clientInfo
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TAData generateLinkInfo(TAData params, TAData clientInfo, int reqDiv) {
        // The page ID is one dash-stripped UUID with "d" in front when system.type is "D", and "p"
        // in front otherwise, including when the property is missing.
        String pageId = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");

        String systemType = (String) prop.get("system.type");
        if (StringUtils.equals(systemType, "D")) {
            pageId = "d" + pageId;
        } else {
            pageId = "p" + pageId;
        }

        String brandId = "";
        String storeId = "";

        List<TAData> stampList = params.getList("stampList");
        // With a stamp list, the brand is registered remotely (type "1") only when it is not
        // already in the local table. A fresh merchant ID is then drawn from selectNewMcntId and
        // registered under that brand. Without stamps, "agtCd" is used as the merchant ID and
        // nothing is registered.
        if (stampList != null && stampList.size() > 0) {
            brandId = params.getString("brandId");

            TAData brandInfo = dao.select("gateway.selectBrndInfo", brandId);
            if (brandInfo == null || brandInfo.isEmpty()) {
                Map<String, Object> brandParams = new HashMap<String, Object>();
                brandParams.put("key", params.getString("key"));
                brandParams.put("brand", brandId);
                brandParams.put("name", params.getString("name"));
                brandParams.put("type", "1");

                commonService.registBrand(brandParams, clientInfo);
            }

            storeId = dao.selectString("gateway.selectNewMcntId", brandId);
            Map<String, Object> storeParams = new HashMap<String, Object>();
            storeParams.put("key", params.getString("key"));
            storeParams.put("merchant", storeId);
            storeParams.put("name", params.getString("name"));
            storeParams.put("divide", "1");
            storeParams.put("brand", brandId);

            commonService.registMerchant(storeParams, clientInfo);
        } else {
            storeId = params.getString("agtCd");
        }

        TAData linkInfo = new TAData(false);

        try {
            linkInfo.set("SVC_CD", params.getString("service"));
            linkInfo.set("PAGE_ID", pageId);
            // reqDiv 1 fills fixed defaults: the literal "TBD" for LANG_CD and LINK_URL, region
            // from config, start and end taken raw, and status "0". Any other reqDiv copies the
            // admin fields from params and strips dashes from the dates, so a value like
            // YYYY-MM-DD is stored as YYYYMMDD.
            if (reqDiv == 1) {
                linkInfo.set("PAGE_DIV_CD", "A");
                linkInfo.set("LANG_CD", "TBD");
                linkInfo.set("REGION", (String) prop.get("system.region"));
                linkInfo.set("LINK_URL", "TBD");
                linkInfo.set("MCNT_REQ_YN", "Y");
                linkInfo.set("USER_REQ_YN", "Y");
                linkInfo.set("PAGE_NM", params.getString("name"));
                linkInfo.set("PAGE_DESC", params.getString("description"));
                linkInfo.set("SHARE_URL", "");
                linkInfo.set("OP_ST_DT", params.getString("start"));
                linkInfo.set("OP_EN_DT", params.getString("end"));
                linkInfo.set("AUTH_DIV_CD", "1");
                linkInfo.set("STAT_CD", "0");
                linkInfo.set("PAGE_VIEW_CD", "D");
                linkInfo.set("MCNT_ID", storeId);
            } else {
                linkInfo.set("PAGE_DIV_CD", params.getString("pageDivCd"));
                linkInfo.set("LANG_CD", params.getString("langCd"));
                linkInfo.set("REGION", params.getString("region"));
                linkInfo.set("LINK_URL", params.getString("linkUrl"));
                linkInfo.set("MCNT_REQ_YN", params.getString("mcntReqYn"));
                linkInfo.set("USER_REQ_YN", params.getString("userReqYn"));
                linkInfo.set("PAGE_NM", params.getString("name"));
                linkInfo.set("PAGE_DESC", params.getString("pageDesc"));
                linkInfo.set("SHARE_URL", params.getString("shareUrl"));
                linkInfo.set("OP_ST_DT", StringUtils.replace(params.getString("opStDt"), "-", ""));
                linkInfo.set("OP_EN_DT", StringUtils.replace(params.getString("opEnDt"), "-", ""));
                linkInfo.set("AUTH_DIV_CD", params.getString("authDivCd"));
                linkInfo.set("STAT_CD", params.getString("statCd"));
                linkInfo.set("PAGE_VIEW_CD", "D");
                linkInfo.set("MCNT_ID", storeId);
            }

            // Only this insert is wrapped into C999. Failures from the remote registrations above
            // propagate as thrown, and a rollback covers only the DB statements, not those remote
            // calls.
            dao.insert("gateway.insertLinkInfo", linkInfo);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // The merchant's stamps are registered only after the link row is inserted. Each stamp is
        // sent as a map holding just its stampNo.
        if (stampList != null && stampList.size() > 0) {
            Map<String, Object> storeStampsParams = new HashMap<String, Object>();
            storeStampsParams.put("key", params.getString("key"));
            storeStampsParams.put("id", storeId);

            List<Map<String, Object>> stamps = new ArrayList<Map<String, Object>>();
            for (TAData stampInfo : stampList) {
                TAData row = new TAData(false);
                row.set("stampNo", stampInfo.getString("stampNo"));

                stamps.add(row.toMap());
            }
            storeStampsParams.put("stamps", stamps);

            commonService.registMerchantStamps(storeStampsParams, clientInfo);
        }

        return linkInfo;
    }

    /**
     * 서비스에 등록된 링크 정보 개수 조회
     *
     * @param svcCd
     * @return
     */
    public int getLinkCount(String svcCd, String pageId, String pageNm) {
        int cnt = 0;

        try {
            // PAGE_ID takes priority over PAGE_NM, and only one of them is applied. With both
            // blank, the count covers every link of the service.
            TAData queryParams = new TAData();
            queryParams.set("SVC_CD", svcCd);
            if (StringUtils.isNotBlank(pageId)) {
                queryParams.set("PAGE_ID", pageId);
            } else if (StringUtils.isNotBlank(pageNm)) {
                queryParams.set("PAGE_NM", pageNm);
            }

            cnt = dao.selectInt("gateway.selectLinkCount", queryParams);

            return cnt;
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 서비스에 등록된 링크 정보 목록 조회
     *
     * @param svcCd
     * @param pageNo
     * @param countPerPage
     * @param totalCount
     * @return
     */
    public List<TAData> getLinkList(String svcCd, String pageId, String pageNm, int pageNo, int countPerPage, int totalCount) {
        List<TAData> linkList = null;

        try {
            TAData queryParams = new TAData();
            queryParams.set("SVC_CD", svcCd);
            if (StringUtils.isNotBlank(pageId)) {
                queryParams.set("PAGE_ID", pageId);
            } else if (StringUtils.isNotBlank(pageNm)) {
                queryParams.set("PAGE_NM", pageNm);
            }

            // "si" is the zero-based start row and "pc" the page size. For example, page 3 with 10
            // per page gives max 29 and min 20, so the query is asked for 10 rows starting at row
            // 20.
            int max = (pageNo * countPerPage) - 1;
            int min = max - (countPerPage - 1);
            if (totalCount < max + 1) {
                max = totalCount - 1;
            }

            queryParams.set("si", min);
            queryParams.set("pc", countPerPage);

            linkList = dao.selectList("gateway.selectLinkList", queryParams);

            return linkList;
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 스탬프 자원 매핑 생성
     *
     * @param params
     * @param linkInfo
     * @param clientInfo
     */
    @Transactional(rollbackFor = Exception.class)
    public void registStamps(TAData params, TAData linkInfo, TAData clientInfo) {

        String brandId = "";
        String storeId = "";

        // A link whose MCNT_ID is non-blank and at least 17 characters long reuses that merchant.
        // Otherwise a brand and a new merchant are set up as in generateLinkInfo, named after
        // PAGE_NM, and the new ID is written back to the link row.
        if (!StringUtils.isBlank(linkInfo.getString("MCNT_ID")) && linkInfo.getString("MCNT_ID").length() >= 17) {
            storeId = linkInfo.getString("MCNT_ID");
        } else {
            brandId = params.getString("brandId");

            TAData brandInfo = dao.select("gateway.selectBrndInfo", brandId);
            if (brandInfo == null || brandInfo.isEmpty()) {
                Map<String, Object> brandParams = new HashMap<String, Object>();
                brandParams.put("key", params.getString("key"));
                brandParams.put("brand", brandId);
                brandParams.put("name", linkInfo.getString("PAGE_NM"));
                brandParams.put("type", "1");

                commonService.registBrand(brandParams, clientInfo);
            }

            storeId = dao.selectString("gateway.selectNewMcntId", brandId);
            Map<String, Object> storeParams = new HashMap<String, Object>();
            storeParams.put("key", params.getString("key"));
            storeParams.put("merchant", storeId);
            storeParams.put("name", linkInfo.getString("PAGE_NM"));
            storeParams.put("divide", "1");
            storeParams.put("brand", brandId);

            commonService.registMerchant(storeParams, clientInfo);

            try {
                linkInfo.set("MCNT_ID", storeId);
                dao.update("gateway.updateLinkInfo", linkInfo);
            } catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }

        }

        // params must carry "stampList", because the loop below reads it without a null check. All
        // stamps go to the merchant chosen above in one remote call.
        List<TAData> stampList = params.getList("stampList");

        Map<String, Object> storeStampsParams = new HashMap<String, Object>();
        storeStampsParams.put("key", params.getString("key"));
        storeStampsParams.put("id", storeId);

        List<Map<String, Object>> stamps = new ArrayList<Map<String, Object>>();
        for (TAData stampInfo : stampList) {
            TAData row = new TAData(false);
            row.set("stampNo", stampInfo.getString("stampNo"));

            stamps.add(row.toMap());
        }
        storeStampsParams.put("stamps", stamps);

        commonService.registMerchantStamps(storeStampsParams, clientInfo);
    }

    @Transactional(rollbackFor = Exception.class)
    public void removeStamps(TAData params, TAData linkInfo, TAData clientInfo) {

        // Stamps are removed from the merchant already stored on the link, with no brand or
        // merchant lookup. params must carry "stampList".
        List<TAData> stampList = params.getList("stampList");

        Map<String, Object> storeStampsParams = new HashMap<String, Object>();
        storeStampsParams.put("key", params.getString("key"));
        storeStampsParams.put("id", linkInfo.getString("MCNT_ID"));

        List<Map<String, Object>> stamps = new ArrayList<Map<String, Object>>();
        for (TAData stampInfo : stampList) {
            TAData row = new TAData(false);
            row.set("stampNo", stampInfo.getString("stampNo"));

            stamps.add(row.toMap());
        }
        storeStampsParams.put("stamps", stamps);

        commonService.removeMerchantStamps(storeStampsParams, clientInfo);
    }

    /**
     * 인증 정보 등록
     *
     * @param params
     */
    @Transactional(rollbackFor = Exception.class)
    public void registAuthData(TAData params) {
        // A new auth key for a page is rejected with P012 when an existing record for the same
        // page and key has status "0" or "1". A record marked "X" by removeAuthData, or any other
        // status, lets a new row with status "0" be inserted.
        TAData linkAuthHis = getLinkAuthHis(params.getString("id"), params.getString("auk"));

        if (linkAuthHis != null && !linkAuthHis.isEmpty()) {
            if (StringUtils.equals(linkAuthHis.getString("AUTH_STAT_CD"), "0") || StringUtils.equals(linkAuthHis.getString("AUTH_STAT_CD"), "1")) {
                logger.error("Already auk. [" + params.getString("id") + "][" + params.getString("auk") + "]");
                throw new ComBizException("P012");
            }
        }

        try {
            TAData certLinkAuthHis = new TAData(false);
            certLinkAuthHis.set("PAGE_ID", params.getString("id"));
            certLinkAuthHis.set("AUTH_KEY", params.getString("auk"));
            certLinkAuthHis.set("END_DT", params.getString("endDate"));
            certLinkAuthHis.set("END_TM", params.getString("endTime"));
            certLinkAuthHis.set("AUTH_STAT_CD", "0");

            dao.insert("gateway.insertCertLinkAuthHis", certLinkAuthHis);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 인증 이력 정보 조회
     *
     * @param pageId
     * @param authKey
     * @return
     */
    public TAData getLinkAuthHis(String pageId, String authKey) {
        try {
            TAData queryParams = new TAData(false);
            queryParams.set("PAGE_ID", pageId);
            queryParams.set("AUTH_KEY", authKey);

            // Looks up auth history by both page ID and auth key; registAuthData and
            // removeAuthData both rely on this pair as the identity of a record.
            return dao.select("gateway.selectLinkAuthHis", queryParams);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 인증 정보 삭제
     *
     * @param params
     */
    @Transactional(rollbackFor = Exception.class)
    public void removeAuthData(TAData params) {
        // Deleting is a soft delete that sets AUTH_STAT_CD to "X". An unknown page and key pair
        // fails with P011 instead of passing silently.
        TAData linkAuthHis = getLinkAuthHis(params.getString("id"), params.getString("auk"));

        if (linkAuthHis != null && !linkAuthHis.isEmpty()) {
            try {
                linkAuthHis.set("AUTH_STAT_CD", "X");
                dao.update("gateway.updateLinkAuthHisForDelete", linkAuthHis);
            } catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
        } else {
            logger.error("Invalid auth key. [" + params.getString("id") + "][" + params.getString("auk") + "]");
            throw new ComBizException("P011");
        }
    }

    /**
     * 인증 이력 정보 업데이트
     *
     * @param linkAuthHis
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateAuthDataForSuccess(TAData linkAuthHis) {
        try {
            // Persists whatever fields the caller has already set on the auth history row; nothing
            // is changed here before the update.
            dao.update("gateway.updateLinkAuthHis", linkAuthHis);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * 가맹점 스탬프 목록 조회
     *
     */
    public List<TAData> getMerchantStampList(String mcntId) {
        try {
            // Lists the stamps mapped to one merchant ID, wrapping DB failures as C999.
            return dao.selectList("gateway.selectMcntStampList", mcntId);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    public TAData getToken(String token) {
        try {
            // Looks up a row by token through the stamp auth history statement, wrapping DB
            // failures as C999.
            return dao.select("gateway.selectStampAuthHis", token);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    public TAData getBrandInfo(String brandId) {
        return dao.select("gateway.selectBrndInfo", brandId);
    }

    public TAData getStoreInfo(String storeId) {
        return dao.select("gateway.selectMcntInfo", storeId);
    }

    public TAData getStoreInfoByUnique(String storeUnique) {
        return dao.select("gateway.selectMcntInfoByUnique", storeUnique);
    }

    /**
     * The brand-service row is keyed by both brand ID and service code.
     */
    public TAData getBrandService(String brandId, String svcCd) {
        TAData queryParams = new TAData(false);
        queryParams.set("BRND_ID", brandId);
        queryParams.set("SVC_CD", svcCd);
        return dao.select("gateway.selectBrndSvcInfo", queryParams);
    }

    /**
     * Unlike getClientInfo, this lookup converts any DB failure into C999.
     */
    public TAData getServiceKeyInfo(String svcCd) {
        TAData svcKeyInfo = null;
        try {
            svcKeyInfo = dao.select("gateway.selectSvcKeyInfo", svcCd);

        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
        return svcKeyInfo;
    }

    @Transactional(rollbackFor = Exception.class)
    public void registPageToken(String tokenId) {
        // The page token row is inserted with only TOKEN_ID set; getPageToken reads it back by the
        // same ID.
        TAData params = new TAData(false);
        params.set("TOKEN_ID", tokenId);
        dao.insert("gateway.insertPageTokenHis", params);
    }

    public TAData getPageToken(String tokenId) {
        return dao.select("gateway.selectPageTokenHis", tokenId);
    }

    public List<TAData> getCertAplList(String pageId) {
        // Returns the rows of selectCertAplList for one page ID; DB failures are not wrapped here.
        return dao.selectList("gateway.selectCertAplList", pageId);
    }
}
