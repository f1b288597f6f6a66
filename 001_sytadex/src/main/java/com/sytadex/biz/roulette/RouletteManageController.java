/*
 * Serves the stamp roulette management API under /frt/manage: registering and modifying roulette
 * requests, listing and showing them, adding or removing merchants on a roulette, and listing its
 * merchants. Every handler first passes the request's key to commonService.checkService with
 * "FRT", and most keep the returned serviceInfo for later calls. The handlers then delegate to
 * RouletteManageService and copy upper-case column values into camelCase model attributes. The
 * status code STAT_CD drives most branches: "1" is the request (신청) stage and "2" is the bid (응찰)
 * stage. In the "2" stage, data comes from the roulette record and its coupons (looked up by
 * FUNC_KEY) rather than from the request record (looked up by REQ_NO).
 */
package com.sytadex.biz.roulette;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/frt/manage")
public class RouletteManageController {
    /**
     * Used only to log the rejected value just before a BadRequestException is thrown.
     */
    private static final Logger logger = LoggerFactory.getLogger(RouletteManageController.class);

    /**
     * Spring injects these services by field; handlers read them without null checks.
     */
    @Autowired
    RouletteManageService rouletteManageService;

    @Autowired
    CommonService commonService;

    @Autowired
    RouletteService rouletteService;

    /**
     * 스탬프 룰렛 신청.
     * 
     * @param params
     * @param model
     */
    @RequestMapping(value = "/stamproulette/requests", method = RequestMethod.POST)
    public void registStampRouletteRequest(@RequestParams TAData params, Model model) {

        // The key identifies the calling service; checkService with the "FRT" code resolves it to
        // serviceInfo, which validation and registration both receive.
        String key = params.getString("key");

        // 1. key 검사(service)
        TAData serviceInfo = commonService.checkService(key, "FRT");

        // 2. 파라미터 검사 (1: 등록)
        rouletteManageService.checkStampRouletteRequest(1, params, serviceInfo);

        // 3. 신청정보 등록
        String reqNo = rouletteManageService.registStampRouletteRequest(params, serviceInfo);

        // The request number created by registration is the only value returned, so the caller
        // must keep it for later modify and detail calls.
        model.addAttribute("reqNo", reqNo);
    }

    /**
     * 스탬프 룰렛 신청 수정.
     * 
     * @param params
     * @param model
     */
    @RequestMapping(value = "/stamproulette/requests", method = RequestMethod.PUT)
    public void modifyStampRouletteRequest(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 1. key 검사(service)
        TAData serviceInfo = commonService.checkService(key, "FRT");

        // 2. 파라미터 검사 (2: 수정)
        rouletteManageService.checkStampRouletteRequest(2, params, serviceInfo);

        // 3. 요청정보 조회
        TAData reqInfo = rouletteManageService.getStampRouletteRequestInfo(params);
        // A null result and an empty record are both treated as an unknown reqNo, and the update
        // stops before anything is written.
        if (reqInfo == null || reqInfo.isEmpty()) {
            logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
            throw new BadRequestException("[reqNo]");
        }

        // Only status "1" updates the request record alone; every other status, including "2",
        // goes to modifyStampRoulette, which also gets the loaded reqInfo so it can work on the
        // roulette already created for it.
        if (StringUtils.equals(reqInfo.getString("STAT_CD"), "1")) {// 신청(1)
            // 요청수정
            rouletteManageService.modifyStampRouletteRequest(params, serviceInfo);
        } else { // 그 외 상태
            // 응찰 수정
            rouletteManageService.modifyStampRoulette(params, reqInfo, serviceInfo);
        }
    }

    /**
     * 스탬프 룰렛 신청 목록 조회.
     * 
     * @param params
     * @param model
     */
    @RequestMapping(value = "/stamproulette/requests/list", method = RequestMethod.POST)
    public void getStampRouletteRequestList(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 1. key검사(service)
        TAData serviceInfo = commonService.checkService(key, "FRT");

        // Blank covers null, empty and whitespace-only brandId, so the brand-scoped query never
        // runs without a brand.
        if (StringUtils.isBlank(params.getString("brandId"))) {
            logger.error("brandId is empty.");
            throw new BadRequestException("[brandId]");
        }

        // 2. 브랜드에 속한 신청 목록 조회.
        List<TAData> reqList = rouletteManageService.getStampRouletteRequestList(params, serviceInfo);

        // The list stays empty, never null, when the service returns null or no rows, so the
        // client always receives a "list" attribute.
        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
        if (reqList != null && reqList.size() > 0) {
            for (TAData info : reqList) {
                TAData row = new TAData(false);
                row.set("reqNo", info.getString("REQ_NO")); // 신청번호
                row.set("reqDate", info.getString("REG_DT")); // 신청일자
                row.set("reqTime", info.getString("REG_TM")); // 신청시간
                row.set("statCd", info.getString("STAT_CD")); // 진행상태
                row.set("funcKey", info.getString("FUNC_KEY"));

                // Bid-stage rows take the roulette's own values from the columns ending in _R,
                // while other rows take the request's values. For example, PAGE_LINK_URL "p/" with
                // ROUL_UNQ_KEY "k1" gives "p/k1", and "p" gives "p/k1" because the slash is added.
                if (StringUtils.equals(info.getString("STAT_CD"), "2")) {
                    // 응찰(2) 상태일 경우, 응찰정보로 응답.
                    String roulUrl = info.getString("PAGE_LINK_URL");
                    if (StringUtils.endsWith(info.getString("PAGE_LINK_URL"), "/")) {
                        roulUrl = info.getString("PAGE_LINK_URL") + info.getString("ROUL_UNQ_KEY"); // URL
                    } else {
                        roulUrl = info.getString("PAGE_LINK_URL") + "/" + info.getString("ROUL_UNQ_KEY"); // URL
                    }
                    row.set("roulUrl", roulUrl);
                    row.set("roulName", info.getString("ROUL_NM_R")); // 룰렛명
                    row.set("bgImageUrl", info.getString("ROUL_BG_IMG_URL_R")); // 배경이미지URL
                    row.set("roulValidType", info.getString("EXP_DIV_CD_R")); // 유효기간 설정타입(1:날짜설정2:기간설정(발행일로부터n일))
                    row.set("roulValidDay", info.getString("EXP_DIV_VAL_R")); // 유효기간 일수(발행일로부터n일)
                    row.set("roulValidDate", info.getString("DSN_EXP_DT_R")); // 유효기간 만료일자
                    row.set("roulValidTime", info.getString("DSN_EXP_TM_R")); // 유효기간 만료시간
                } else {
                    // Rows that are not in the bid stage still carry roulUrl as an empty string,
                    // so every row has the same keys.
                    row.set("roulUrl", "");
                    row.set("roulName", info.getString("ROUL_NM")); // 룰렛명
                    row.set("bgImageUrl", info.getString("ROUL_BG_IMG_URL")); // 배경이미지URL
                    row.set("roulValidType", info.getString("EXP_DIV_CD")); // 유효기간 설정타입(1:날짜설정2:기간설정(발행일로부터n일))
                    row.set("roulValidDay", info.getString("EXP_DIV_VAL")); // 유효기간 일수(발행일로부터n일)
                    row.set("roulValidDate", info.getString("DSN_EXP_DT")); // 유효기간 만료일자
                    row.set("roulValidTime", info.getString("DSN_EXP_TM")); // 유효기간 만료시간
                }

                // toMap turns each row into a plain map for the model list.
                outputList.add(row.toMap());
            }
        }

        model.addAttribute("list", outputList);
    }

    /**
     * 스탬프 룰렛 신청 상세 조회.
     * 
     * @param params
     * @param model
     */
    @RequestMapping(value = "/stamproulette/requests/detail", method = RequestMethod.POST)
    public void getStampRouletteRequestDetail(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 1. key검사(service)
        TAData serviceInfo = commonService.checkService(key, "FRT");

        // 파라미터 체크
        if (StringUtils.isBlank(params.getString("reqNo")) && StringUtils.isBlank(params.getString("roulUniqueKey"))) {
            logger.error("reqNo and rallyUniqueKey is empty.");
            throw new BadRequestException("[reqNo or roulUniqueKey]");
        }

        // reqNo wins when both identifiers are given; roulUniqueKey is used only when reqNo is
        // blank (the check above guarantees one of them is present).
        TAData reqInfo = null;
        if (StringUtils.isNotBlank(params.getString("reqNo"))) {
            // 2. 신청정보 상세 조회
            reqInfo = rouletteManageService.getStampRouletteRequestInfo(params);

            if (reqInfo == null || reqInfo.isEmpty()) {
                logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
                throw new BadRequestException("[reqNo]");
            }

            // 응찰상태(2)인 경우, 룰렛 정보 발췌
            if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
                // 룰렛 정보 조회
                TAData rallyInfo = rouletteManageService.getStampRouletteInfo(reqInfo);
                if (rallyInfo == null || rallyInfo.isEmpty()) {
                    logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
                    throw new BadRequestException("[reqNo]");
                }

                // Merging puts the request and roulette columns into one record, so the model
                // attributes below read both from reqInfo.
                reqInfo.putAll(rallyInfo.toMap());
            }
        } else {
            // The unique-key path runs in reverse order: first find the roulette by service and
            // key, then find its request through the roulette's FUNC_KEY.
            TAData rallyInfo = rouletteManageService.getStampRouletteInfoByUniqueKey(serviceInfo.getString("service"),
                    params.getString("roulUniqueKey"));

            if (rallyInfo == null || rallyInfo.isEmpty()) {
                logger.error("invalid roulUniqueKey. [" + params.getString("roulUniqueKey") + "]");
                throw new BadRequestException("[roulUniqueKey]");
            }

            // 신청정보 상세 조회
            reqInfo = rouletteManageService.getStampRouletteRequestInfoByFuncKey(serviceInfo.getString("service"),
                    rallyInfo.getString("FUNC_KEY"));

            if (reqInfo == null || reqInfo.isEmpty()) {
                logger.error("invalid roulUniqueKey. [" + params.getString("roulUniqueKey") + "]");
                throw new BadRequestException("[roulUniqueKey]");
            }

            // The roulette columns are merged only in the bid stage, matching the reqNo path;
            // otherwise only request values are shown.
            if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
                reqInfo.putAll(rallyInfo.toMap());
            }
        }

        // 3. 첨부된 쿠폰들 조회
        List<TAData> couponList = null;
        // Bid-stage coupons come from the roulette by FUNC_KEY; earlier stages read the coupons
        // attached to the request by REQ_NO.
        if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
            couponList = rouletteManageService.getStampRouletteCouponList(reqInfo.getString("FUNC_KEY"));
        } else {
            couponList = rouletteManageService.getStampRouletteCouponRequestList(reqInfo.getString("REQ_NO"));
        }

        model.addAttribute("reqNo", reqInfo.getString("REQ_NO")); // 신청 번호
        model.addAttribute("brandId", reqInfo.getString("BRND_ID")); // 브랜드ID
        model.addAttribute("brandName", reqInfo.getString("BRND_NM")); // 브랜드명
        model.addAttribute("reqDate", reqInfo.getString("REG_DT")); // 신청일자
        model.addAttribute("reqTime", reqInfo.getString("REG_TM")); // 신청시간
        model.addAttribute("statCd", reqInfo.getString("STAT_CD")); // 요청상태
        model.addAttribute("rejectReason", reqInfo.getString("REJ_RSN")); // 거부사유

        model.addAttribute("roulName", reqInfo.getString("ROUL_NM")); // 룰렛명
        model.addAttribute("roulValidType", reqInfo.getString("EXP_DIV_CD")); // 유효기간 설정타입(1:날짜설정2:기간설정(발행일로부터n일))
        model.addAttribute("roulValidDay", reqInfo.getString("EXP_DIV_VAL")); // 유효기간 일수(발행일로부터n일)
        model.addAttribute("roulValidDate", reqInfo.getString("DSN_EXP_DT")); // 유효기간 만료일자
        model.addAttribute("roulValidTime", reqInfo.getString("DSN_EXP_TM")); // 유효기간 만료시간
        model.addAttribute("roulDesc", reqInfo.getString("ROUL_DESC")); // 룰렛 설명
        model.addAttribute("benefit", reqInfo.getString("BENEFIT_INFO")); // 혜택설명
        model.addAttribute("imageUrl", reqInfo.getString("ROUL_IMG_URL")); // 룰렛 이미지URL
        model.addAttribute("bgImageUrl", reqInfo.getString("ROUL_BG_IMG_URL")); // 배경이미지 URL
        model.addAttribute("bgImageFilter", reqInfo.getString("ROUL_BG_IMG_FILTER")); // 배경이미지 필터정보
        model.addAttribute("cpnDispTypCd", reqInfo.getString("CPN_DISP_TYP_CD")); // 쿠폰표시 유형
        model.addAttribute("reqEmail", reqInfo.getString("REQ_EMAIL")); // 요청자 이메일
        model.addAttribute("reqTel", reqInfo.getString("REQ_TEL")); // 요청자 전화번호
        model.addAttribute("reqId", reqInfo.getString("REQ_ID")); // 요청자 ID
        model.addAttribute("tmplNo", reqInfo.getString("TMPL_NO")); // 템플릿번호

        // Each coupon row is mapped the same way from either source, so both queries must return
        // the same column names.
        List<Map<String, Object>> outputCouponList = new ArrayList<Map<String, Object>>();
        if (couponList != null && couponList.size() > 0) {
            for (TAData cpnInfo : couponList) {
                TAData row = new TAData(false);

                row.set("code", cpnInfo.getString("CPN_CD"));
                row.set("name", cpnInfo.getString("CPN_NM"));
                row.set("cpnDesc", cpnInfo.getString("CPN_DESC"));
                row.set("imageUrl", cpnInfo.getString("CPN_IMG_URL"));
                row.set("detailImageUrl", cpnInfo.getString("CPN_IMG_DTL_URL"));
                row.set("issueStartDate", cpnInfo.getString("ISU_ST_DT"));
                row.set("issueStartTime", cpnInfo.getString("ISU_ST_TM"));
                row.set("issueEndDate", cpnInfo.getString("ISU_EN_DT"));
                row.set("issueEndTime", cpnInfo.getString("ISU_EN_TM"));
                row.set("validType", cpnInfo.getString("EXP_DAY_CALC_DIV_CD"));
                row.set("validDate", cpnInfo.getString("DSN_EXP_DT"));
                row.set("validTime", cpnInfo.getString("DSN_EXP_TM"));
                row.set("validDay", cpnInfo.getString("EXP_DAY_CALC_VAL"));
                row.set("prizeRate", cpnInfo.getString("PRIZE_RATE"));
                row.set("allIssueLimitYn", cpnInfo.getString("ALL_ISU_LMT_YN"));
                row.set("allIssueLimitCnt", cpnInfo.getString("ALL_ISU_LMT_CNT"));
                row.set("dayIssueLimitYn", cpnInfo.getString("DAY_ISU_LMT_YN"));
                row.set("dayIssueLimitCnt", cpnInfo.getString("DAY_ISU_LMT_CNT"));
                row.set("issueDivCd", cpnInfo.getString("DIV_CD")); // 쿠폰 상태(활성화1 비활성2)

                outputCouponList.add(row.toMap());
            }
        }

        model.addAttribute("coupons", outputCouponList);

        // funcKey and roulUrl are added only in the bid stage and are absent otherwise. The URL
        // join follows the same slash rule as the list handler.
        if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
            model.addAttribute("funcKey", reqInfo.getString("FUNC_KEY"));

            String roulUrl = reqInfo.getString("PAGE_LINK_URL");
            if (StringUtils.endsWith(reqInfo.getString("PAGE_LINK_URL"), "/")) {
                roulUrl = reqInfo.getString("PAGE_LINK_URL") + reqInfo.getString("ROUL_UNQ_KEY");
            } else {
                roulUrl = reqInfo.getString("PAGE_LINK_URL") + "/" + reqInfo.getString("ROUL_UNQ_KEY");
            }
            model.addAttribute("roulUrl", roulUrl);
        }

        model.addAttribute("delivPostNo", reqInfo.getString("DELIV_POST_NO"));// 배송지 우편번호
        model.addAttribute("delivAddress", reqInfo.getString("DELIV_ADDRESS"));// 배송지 주소

        // 스탬프 설정
        model.addAttribute("reqStampCnt", reqInfo.getString("REQ_STAMP_CNT")); // 요청 스탬프 갯수
        model.addAttribute("prizeDivCd", reqInfo.getString("PRIZE_DIV_CD")); // 당첨 설정 ( 1:특정 스탬프 모으면 2:모든 스탬프 모으면 )
        model.addAttribute("duplDivCd", reqInfo.getString("DUPL_DIV_CD")); // 중복 적립 구분코드 ( 1:무관, 2:특정시간 (단위 DUPL_DIV_CNT) )
        model.addAttribute("duplDivCnt", reqInfo.getString("DUPL_DIV_CNT"));

    }

    /**
     * 스탬프 룰렛 가맹점 추가/삭제.
     * 
     * @param params
     * @param model
     */
    @RequestMapping(value = "/stamproulette/merchants", method = RequestMethod.POST)
    public void manageStampRouletteMerchant(@RequestParams TAData params, Model model) {

        // The checkService result is discarded here; the call only validates the key, and the
        // lookup that follows uses just the incoming params.
        String key = params.getString("key");

        // 1. key검사(clientApi가 호출한 경우도 있음)
        commonService.checkService(key, "FRT");

        // 2. 응찰된 룰렛 조회
        TAData reqInfo = rouletteManageService.getStampRouletteRequestInfo(params);
        // The request is loaded from the incoming params; a missing record stops the call before
        // any merchant change.
        if (reqInfo == null || reqInfo.isEmpty()) {
            logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
            throw new BadRequestException("[reqNo]");
        }

        // 상태체크 (응찰(2)인 경우에만 가맹점추가/삭제)
        if (!StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
            // Only status "2" may change merchants; other statuses are logged with reqNo and
            // status and rejected with an empty message.
            logger.error("invalid status. [" + params.getString("reqNo") + "][" + reqInfo.getString("STAT_CD") + "]");
            throw new BadRequestException("");
        }

        // 3. 룰렛 정보 조회.
        TAData rouletteInfo = rouletteManageService.getStampRouletteInfo(reqInfo);
        // The roulette record must also exist, because manageMerchants receives the request, the
        // roulette and the raw params together.
        if (rouletteInfo == null || rouletteInfo.isEmpty()) {
            logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
            throw new BadRequestException("[reqNo]");
        }

        // 4. 룰렛에 가맹점 등록/삭제.
        rouletteManageService.manageMerchants(reqInfo, rouletteInfo, params);

    }

    /**
     * 가맹점 목록 조회.
     * 
     * @param params
     * @param request
     * @param model
     */
    @RequestMapping(value = "/stamproulette/merchants/list", method = RequestMethod.POST)
    public void getStampRallyMerchantList(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // key검사(service)
        TAData serviceInfo = commonService.checkService(params.getString("key"), "FRT");
        // The client identity comes from the request attribute "clientInfo", set earlier in
        // request handling; its CLIENT_ID narrows the merchant list along with service and
        // funcKey.
        TAData clientInfo = (TAData) request.getAttribute("clientInfo");// clientId 가져오기

        List<TAData> merchantList = rouletteManageService.getStampRouletteMerchantList(serviceInfo.getString("service"),
                params.getString("funcKey"), clientInfo.getString("CLIENT_ID"));

        // Merchant rows are renamed field by field; a null or empty result yields an empty list.
        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
        if (merchantList != null && merchantList.size() > 0) {
            for (TAData info : merchantList) {
                TAData row = new TAData(false);

                row.set("id", info.getString("MCNT_ID")); // 가맹점ID
                row.set("name", info.getString("MCNT_NM")); // 가맹점명
                row.set("address", info.getString("ADDR")); // 주소
                row.set("latitude", info.getString("LATI")); // 위도
                row.set("longitude", info.getString("LONGI")); // 경도
                row.set("tel", info.getString("TEL_NO")); // 전화번호
                row.set("email", info.getString("EML_ADR")); // 이메일주소
                row.set("accountId", info.getString("USER_ID")); // 매장운영자ID

                outputList.add(row.toMap());
            }
        }

        model.addAttribute("list", outputList);
    }

}
