/*
 * Serves the stamp-card HTTP API under /fsc: card and merchant listings, card detail, joining a
 * card, earning, cancelling and expiring stamps, using and cancelling coupons, moving stamps or
 * coupons between customers, and several history lists. Each handler validates the request-bound
 * TAData, resolves the caller's service with commonService.checkService(key, "FSC"), and mostly
 * writes the resolved service id back into params under "service" before handing params to
 * CardService. Write handlers run their checks in this order where they apply: service, customer,
 * funckey, card lookup with its CARD_USE_YN flag, merchant or brand match, a count limit of 1 to
 * 10, and only then the CardService call. Read handlers put lists of maps into the Model, renamed
 * from uppercase column keys to API field names. Failures are thrown as ComBizException with a
 * code, or as BadRequestException.
 */
package com.sytadex.biz.card;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Stamp Card API 정의 Class
 *
 */
@Controller
@RequestMapping(value = "/fsc")
public class CardAPIController {

    private static final Logger logger = LoggerFactory.getLogger(CardAPIController.class);

    /**
     * Performs every stamp-card query and write in this controller; handlers pass it the same
     * params object they have enriched with "service" and defaults.
     */
    @Autowired
    CardService cardService;
    
    /**
     * Shared checks and lookups for service keys, customers, merchants, agents and issued coupons,
     * plus the convertSpecialCharacters step applied to free-text output.
     */
    @Autowired
    CommonService commonService;
    
    /**
     * Properties bean registered as "config"; only viewSamplePage reads it, for the
     * "system.region" entry.
     */
    @Resource(name="config")
    Properties prop;

    // 샘플로 등록되어있는 API입니다.
    @RequestMapping(value = "/dummy", method = RequestMethod.POST)
    public void dummy(@RequestParams TAData params, HttpServletRequest request, Model model) {

    }
    
    /**
    * @Method Name : stampcardMerchantList
    * @Return : void
    * @Desc : 스템프 카드 MCNT 리스트 가져오기 (매장리스트)
    */
    @RequestMapping(value = "/stampcard/merchants/list", method = RequestMethod.POST)
    public void stampcardMerchantList(@RequestParams TAData params, Model model) {

        // The key is not checked for presence here, unlike the cancel and history handlers; it
        // goes to checkService as is, null included.
        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        // Stays null only until one of the branches below fills it; the loop that follows has no
        // null check, so a null return from the service would throw NullPointerException.
        List<TAData> stampCardMerchantList = null;
        // Three outcomes: display "Y" filters with "Y", any other non-blank value filters with
        // "N", and an absent or blank display returns the unfiltered list. The comparison is
        // case-sensitive, so display "y" is treated as "N".
        if (params.containsKey("display") && StringUtils.isNotBlank(params.getString("display"))) {
            if (StringUtils.equals(params.getString("display"), "Y")) {
                stampCardMerchantList = cardService.getStampCardListDisplay(service.getString("service"), "Y");
            } else {
                stampCardMerchantList = cardService.getStampCardListDisplay(service.getString("service"), "N");
            }
        } else {
            stampCardMerchantList = cardService.getStampCardList(service.getString("service"));
        }

        // Each database row becomes one map keyed by API names; the row order of the service
        // result is kept.
        List<Map<String, Object>> resStampCardMerchantList = new ArrayList<Map<String, Object>>();
        for (TAData info : stampCardMerchantList) {
            TAData row = new TAData(false);
            
            row.set("funcKey", info.getString("FUNC_KEY"));          // 카드기능키
            row.set("name", info.getString("CARD_NM"));              // 카드이름
            row.set("brandId", info.getString("BRND_ID"));           // 브랜드ID
            row.set("brandNm", info.getString("BRND_NM"));           // 브랜드이름
            row.set("integYn", info.getString("INTEG_OP_YN"));       // 운영방식
            row.set("merchantId", info.getString("MCNT_ID"));        // 매장아이디
            row.set("merchantNm", info.getString("MCNT_NM"));        // 매장이름
            // allCount is set as an int here, while the detail endpoint returns the same column as
            // a string.
            row.set("allCount", info.getInt("STAMP_ALL_CNT"));       // 카드의 전체적립개수
            
            // isNotBlank treats null, empty and whitespace-only URLs alike, so any of them selects
            // the brand image; the brand URL itself may also be blank.
            if (StringUtils.isNotBlank(info.getString("MCNT_IMG_URL"))) {
                row.set("merchantImgUrl", info.getString("MCNT_IMG_URL"));   // 매장이미지URL
            } else {
                row.set("merchantImgUrl", info.getString("BRND_IMG_URL"));   // 브랜드이미지URL <--- 매장이미지가 없을경우 브랜드이미지로 대체
            }
            
            row.set("cardImgUrl", info.getString("CARD_IMG_URL"));   // 카드이미지URL
            
            resStampCardMerchantList.add(row.toMap());
        }

        // An empty service result yields an empty stampCardList rather than a missing attribute.
        model.addAttribute("stampCardList", resStampCardMerchantList);

    }

    /**
    * @Method Name : stampcardMerchantDetail
    * @Return : void
    * @Desc : 스템프 카드 상세 정보 가져오기
    */
    @RequestMapping(value = "/stampcard/merchants/detail", method = RequestMethod.POST)
    public void stampcardMerchantDetail(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        // getStampCardInfo and getStampCardCouponList both receive params, so they see the
        // resolved service together with whatever card key the client sent.
        params.set("service", service.getString("service"));

        // Used below without a null check, so getStampCardInfo must return a record here; a null
        // would fail on the first getString.
        TAData cardInfo = cardService.getStampCardInfo(params);
        List<TAData> cardCpnList = cardService.getStampCardCouponList(params);

        // Only the free-text fields (name, benefit, excluded merchants) pass through
        // convertSpecialCharacters; URLs, counts and codes are returned raw.
        model.addAttribute("cardName", commonService.convertSpecialCharacters(cardInfo.getString("CARD_NM")));          // 카드이름
        model.addAttribute("cardImgUrl", cardInfo.getString("CARD_IMG_URL"));                                            // 카드이미지URL
        model.addAttribute("allCount", cardInfo.getString("STAMP_ALL_CNT"));                                             // 카드의 전체적립개수
        model.addAttribute("benefit", commonService.convertSpecialCharacters(cardInfo.getString("BENEFIT_INFO")));       // 혜택
        model.addAttribute("excptMerchant", commonService.convertSpecialCharacters(cardInfo.getString("EXCPT_MCNT_CTNT"))); // 혜택제외가맹점
        
        // The raw code is always returned, even when calcValue and the expiry fields below are
        // blanked.
        model.addAttribute("calcDivCd", cardInfo.getString("EXP_DIV_CD"));          // 산출구분코드 (1: 기간설정)
        
        // Codes "0" and "1" hide EXP_DIV_VAL; any other code, null included, exposes it. Example:
        // EXP_DIV_CD "2" with EXP_DIV_VAL "30" gives calcValue "30", while code "1" gives "".
        if (StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "0") || StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "1")) {
            model.addAttribute("calcValue", "");                                    // 산출구분값
        } else {
            model.addAttribute("calcValue", cardInfo.getString("EXP_DIV_VAL"));     // 산출구분값
        }
        
        // Only code "1" exposes the fixed expiry date and time; every other code returns both as
        // empty strings, so clients always receive the keys.
        if (StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "1")) {
            model.addAttribute("expDate", cardInfo.getString("DSN_EXP_DT"));        // 지정유효일자        
            model.addAttribute("expTime", cardInfo.getString("DSN_EXP_TM"));        // 지정유효시간 
        } else {
            model.addAttribute("expDate", "");        // 지정유효일자        
            model.addAttribute("expTime", "");        // 지정유효시간 
        }
        
        model.addAttribute("integYn", cardInfo.getString("INTEG_OP_YN"));       // 운영방식
        model.addAttribute("dailyLimit", cardInfo.getString("DAY_ACCU_LMT_YN"));          // 일일적립제한
        model.addAttribute("dailyLimitCount", cardInfo.getString("DAY_ACCU_PSB_CNT"));    // 일일적립가능개수

        // Coupon rows read keys the query already aliases (code, name, startDate…), unlike the
        // uppercase card columns above; the same code "0"/"1" rules are applied per coupon.
        List<Map<String, Object>> resCardCpnList = new ArrayList<Map<String, Object>>();
        // A null or empty coupon result leaves the list empty, giving couponCount 0.
        if (cardCpnList != null && cardCpnList.size() > 0) {
            for (TAData cardCpnInfo : cardCpnList) {
                TAData row = new TAData(false);
                // "no" carries STAMP_PUB_CNT, the stamp count at which this coupon is issued, as a
                // string.
                row.set("no", cardCpnInfo.getString("STAMP_PUB_CNT"));              // 발행할 쿠폰의 개수
                row.set("code", cardCpnInfo.getString("code"));                   // 쿠폰코드
                row.set("name", commonService.convertSpecialCharacters(cardCpnInfo.getString("name")));                   // 쿠폰이름
                row.set("description", commonService.convertSpecialCharacters(cardCpnInfo.getString("description")));      // 쿠폰설명
                row.set("imgUrl", cardCpnInfo.getString("imgUrl"));               // 이미지URL
                row.set("imgDetailUrl", cardCpnInfo.getString("imgDetailUrl"));   // 이미지상세URL
                row.set("startDate", cardCpnInfo.getString("startDate"));         // 유효기간시작일자
                row.set("startTime", cardCpnInfo.getString("startTime"));         // 유효기간시작시간
                row.set("endDate", cardCpnInfo.getString("endDate"));             // 유효기간종료일자
                row.set("endTime", cardCpnInfo.getString("endTime"));             // 유효기간종료시간
                row.set("calcDivCd", cardCpnInfo.getString("calcDivCd"));         // 산출구분코드 (1: 기간설정)
                
                if (StringUtils.equals(cardCpnInfo.getString("calcDivCd"), "0") || StringUtils.equals(cardCpnInfo.getString("calcDivCd"), "1")) {
                    row.set("calcValue", "");                                      // 산출구분값
                } else {
                    row.set("calcValue", cardCpnInfo.getString("calcValue"));      // 산출구분값
                }
                
                if (StringUtils.equals(cardCpnInfo.getString("calcDivCd"), "1")) {
                    row.set("expDate", cardCpnInfo.getString("expDate"));         // 지정유효일자
                    row.set("expTime", cardCpnInfo.getString("expTime"));          // 지정유효시간
                } else {
                    row.set("expDate", "");                                       // 지정유효일자
                    row.set("expTime", "");                                       // 지정유효시간
                }
                
                resCardCpnList.add(row.toMap());
            }
        }

        // couponCount always equals the size of couponList, because both come from the same built
        // list.
        model.addAttribute("couponCount", resCardCpnList.size());   // 쿠폰발행개수
        model.addAttribute("couponList", resCardCpnList);           // 쿠폰리스트
    }

    /**
    * @Method Name : stampcardAdd
    * @Return : void
    * @Desc : 스탬프 카드 등록하기
    */
    @RequestMapping(value = "/stampcard/add", method = RequestMethod.POST)
    public void stampcardAdd(@RequestParams TAData params, Model model) {
        
        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        // Stored in params before the card lookup so that getStampCardInfo and addStampCardInfo
        // both see the resolved service.
        params.set("service", service.getString("service"));
        // custId is not checked for blank here; it goes straight to the customer lookup.
        String custId = params.getString("id");

        // 유저 체크 & 등록
        String dup = commonService.duplicateCheckCustomer(key, custId, "FSC");

        // Only the exact result "N" triggers registration; any other value, null included, leaves
        // the customer as is. This runs before the funckey check, so a request without funckey
        // still registers a new customer.
        if (StringUtils.equals(dup, "N")) {
            commonService.registCustomer(key, custId, "FSC");
        }

        // 스탬프 카드 기능키 체크
        if (!params.containsKey("funckey")) {
            // Only key absence is checked; a present but blank funckey passes on to
            // getStampCardInfo.
            logger.error("funckey is required.");
            throw new ComBizException("SC03");
        }
        
        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);
        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            // Reached only when CARD_USE_YN is exactly "N"; a null or any other flag lets the
            // request continue.
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        // Receives both the service record and params carrying service, id and funckey.
        cardService.addStampCardInfo(service, params);
    }

    /**
    * @Method Name : addstampMerchant
    * @Return : void
    * @Desc : 스템프 적립하기
    */
    @RequestMapping(value = "/stampcard/earnstamps", method = RequestMethod.POST)
    public void addstampMerchant(@RequestParams TAData params, Model model) {
        
        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));
        // Same customer check and auto-registration as stampcardAdd, so earning stamps can create
        // the customer on first use.
        String custId = params.getString("id");

        // 유저 체크 & 등록
        String dup = commonService.duplicateCheckCustomer(key, custId, "FSC");

        if (StringUtils.equals(dup, "N")) {
            commonService.registCustomer(key, custId, "FSC");
        }

        // 스탬프 카드 기능키 체크
        if (!params.containsKey("funckey")) {
            logger.error("funckey is required.");
            throw new ComBizException("SC03");
        }
        
        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);
        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        // MCNT ID 체크
        if (!params.containsKey("merchant")) {
            // Checks key presence only; the value is then looked up through getMerchant before the
            // ownership comparison.
            logger.error("merchant is required.");
            throw new ComBizException("P001");
        }
        
        // 매장 조회
        commonService.getMerchant(params.getString("key"), params.getString("merchant"), "FSC");

        // 운영방식이 '통합운영'일경우 매장아이디의 11번째 글자까지(브랜드ID) 와 스탬프카드 정보의 브랜드ID와 비교
        if (StringUtils.equals(stampCardInfo.getString("INTEG_OP_YN"), "Y")) {
            // For integrated cards, the first 11 characters of the merchant id must equal BRND_ID.
            // Example: merchant "ABCDEFGHIJK0001" is compared as "ABCDEFGHIJK". A merchant id
            // shorter than 11 characters makes substring throw StringIndexOutOfBoundsException
            // instead of SC09.
            if (!StringUtils.equals(stampCardInfo.getString("BRND_ID"), params.getString("merchant").substring(0, 11))) {
                logger.error("Does not match brand id. info:[" + stampCardInfo.getString("BRND_ID") + "], login:[" + params.getString("merchant") + "]");
                throw new ComBizException("SC09");
            }
        } else {
            // 아닌경우 스탬프카드의 매장아이디와 비교
            if (!StringUtils.equals(stampCardInfo.getString("MCNT_ID"), params.getString("merchant"))) {
                // Non-integrated cards demand an exact, case-sensitive match of the whole merchant
                // id with the card's MCNT_ID.
                logger.error("Does not match merchant id. info:[" + stampCardInfo.getString("MCNT_ID") + "], login:[" + params.getString("merchant") + "]");
                throw new ComBizException("SC09");
            }
        }

        // 적립개수 체크
        if (!params.containsKey("accuCnt")) {
            // Both this check and the numeric check below report P001, so clients cannot tell a
            // missing count from a malformed one.
            logger.error("accuCnt is required.");
            throw new ComBizException("P001");
        }
        
        // isNumeric accepts digits only, so "-1", "+2" and "1.5" are rejected. In this
        // commons-lang package an empty string counts as numeric and passes on to getInt.
        if (!StringUtils.isNumeric(params.getString("accuCnt"))) {
            logger.error("accuCnt must be a number.");
            throw new ComBizException("P001");
        }

        // accuDivCd setting (스탬프 구분코드 1: 스탬프 번호에 의한 적립)
        int accuCnt = params.getInt("accuCnt");

        // Accepted range is 1 to 10 inclusive. Example: "3" proceeds, while "0" or "11" ends in
        // P001 below.
        if ( accuCnt >= 1 && accuCnt <= 10) {
            // Default classification; it is kept unless the client asks for stamp-number earning
            // and the stamp is found.
            String accuDivCd = "3";  // 적립구분코드 (3: 기본적립)

            // accuDivCd
            if (params.containsKey("accuDivCd")) {
                // Only the value "1" changes the mode; any other client value is overwritten with
                // "3" before saving. Example: accuDivCd "2" is stored as "3".
                if (StringUtils.equals(params.getString("accuDivCd"), "1")) {
                    if (!params.containsKey("stamp") || StringUtils.isBlank(params.getString("stamp"))) {
                        // Stamp-number mode needs a non-blank stamp value; the error text says
                        // stampNo but the parameter read is "stamp".
                        logger.error("stampNo is required.");
                        throw new ComBizException("P001");
                    }

                    // 가맹점의 스탬프 가져오기
                    TAData mcntFuncStampInfo = cardService.getMcntFuncStampInfo(params.getString("merchant"), service.getString("service"), 
                            params.getString("funckey"), params.getString("stamp"));
                
                    // 매장스탬프정보 조회 (등록된 스탬프이고, 상태정보가 정상이어야함)
                    if(mcntFuncStampInfo == null || mcntFuncStampInfo.isEmpty()) {
                        // Null and empty results are treated alike, as a stamp that is not
                        // registered for this merchant, service and card.
                        logger.error("등록되지 않은 스탬프(또는 상태가 비정상). [" + params.getString("stamp") + "]");
                        throw new ComBizException("MO04");
                    }

                    // Set only after the stamp lookup succeeded, so "1" always means a stamp that
                    // was found.
                    accuDivCd = "1";
                }
            }
            // When accumulateStampCard is called, accuDivCd in params is always either "1" or "3".
            params.set("accuDivCd", accuDivCd);

            cardService.accumulateStampCard(service, params);

        } else {
            // Also reached for 0, although the message mentions only the upper limit.
            logger.error("accuCnt can only be entered up to 10.");
            throw new ComBizException("P001");
        }
    }
    
    /**
    * @Method Name : lossstampMerchant
    * @Return : void
    * @Desc : 스템프 적립취소하기
    */
    @RequestMapping(value = "/stampcard/cancelstamps", method = RequestMethod.POST)
    public void lossstampMerchant(@RequestParams TAData params, Model model) {
        // Key 체크    
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            // Unlike the earn and add handlers, this one rejects a blank key before resolving the
            // service.
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        String key = params.getString("key");
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));

        // 유저 ID 체크    
        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }

        String custId = params.getString("id");
        // Uses checkCustomer rather than the duplicate-check-and-register pair, so this path never
        // creates a customer.
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 기능키 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            // A blank funckey is rejected here with P001, stricter than the containsKey-only
            // checks that report SC03 in other handlers.
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }

        // 취소개수 체크
        if (params.containsKey("cancelCnt") == false || StringUtils.isBlank(params.getString("cancelCnt"))) {
            logger.error("cancelCnt is required.");
            throw new ComBizException("P001");
        } else {
            if (!StringUtils.isNumeric(params.getString("cancelCnt"))) {
                logger.error("cancelCnt must be a number.");
                // Malformed counts raise BadRequestException, while a missing count raises
                // ComBizException P001.
                throw new BadRequestException("cancel count must be a number");
            }
        }

        // cancelCnt 1~10안에 들어오는지 체크
        int cancelCnt = params.getInt("cancelCnt");

        // Same 1 to 10 window as earning. Example: cancelCnt "10" is accepted and "12" is
        // rejected.
        if ( cancelCnt >= 1 && cancelCnt <= 10) {
            // The cancel classification is fixed to "3" on this endpoint; clients cannot choose
            // another.
            params.set("cnclDivCd", "3");

            // The count goes in both as the parsed int argument and as the original string still
            // held in params.
            cardService.cancelStampCard(service, params, cancelCnt);

        } else {
            logger.error("cancelCnt can only be entered up to 10.");
            throw new BadRequestException("cancel count can only be entered up to 10");
        }

    }

    /**
    * @Method Name : couponUse
    * @Return : void
    * @Desc : 쿠폰 사용하기
    */
    @RequestMapping(value = "/stampcard/usecoupon", method = RequestMethod.POST)
    public void couponUse(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));
        // The customer must already exist here; coupon use does not auto-register like earning
        // does.
        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 기능키 체크
        if (!params.containsKey("funckey")) {
            // Same funckey, card-use and merchant ownership checks as earning, so a coupon can be
            // used only at a merchant entitled to the card.
            logger.error("funckey is required.");
            throw new ComBizException("SC03");
        }
        
        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);

        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }
        
        // MCNT ID 체크
        if (!params.containsKey("merchant")) {
            logger.error("merchant is required.");
            throw new ComBizException("P001");
        }
        
        // 매장 조회
        commonService.getMerchant(params.getString("key"), params.getString("merchant"), "FSC");

        // 운영방식이 '통합운영'일경우 매장아이디의 11번째 글자까지(브랜드ID) 와 스탬프카드 정보의 브랜드ID와 비교
        if (StringUtils.equals(stampCardInfo.getString("INTEG_OP_YN"), "Y")) {
            // Same 11-character brand prefix rule as earning; shorter merchant ids throw
            // StringIndexOutOfBoundsException.
            if (!StringUtils.equals(stampCardInfo.getString("BRND_ID"), params.getString("merchant").substring(0, 11))) {
                logger.error("Does not match brand id. info:[" + stampCardInfo.getString("BRND_ID") + "], login:[" + params.getString("merchant") + "]");
                throw new ComBizException("SC09");
            }
        } else {
            // 아닌경우 스탬프카드의 매장아이디와 비교
            if (!StringUtils.equals(stampCardInfo.getString("MCNT_ID"), params.getString("merchant"))) {
                // Exact merchant id match for non-integrated cards.
                logger.error("Does not match merchant id. info:[" + stampCardInfo.getString("MCNT_ID") + "], login:[" + params.getString("merchant") + "]");
                throw new ComBizException("SC09");
            }
        }

        // These keys are fixed before the coupon call, so any client-supplied values under type,
        // s, p, c, eq or version are overwritten.
        params.set("type", "4");
        params.set("s", "");
        params.set("p", "");
        params.set("c", "");
        params.set("eq", "");
        params.set("version", "");

        // Receives params only; the service record itself is not passed, only its id under
        // "service".
        cardService.useCoupon(params);
    }

    /**
    * @Method Name : stampcardInfoList
    * @Return : void
    * @Desc : 스탬프 정보 리스트 가져오기 (카드정보)
    */
    @RequestMapping(value = "/stampcard/info/list", method = RequestMethod.POST)
    public void stampcardInfoList(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));

        // params is passed whole, so any extra request keys reach the query unchanged.
        List<TAData> stampCardMerchantList = cardService.getStampCardMerchantList(params);

        List<Map<String, Object>> resStampCardMerchantList = new ArrayList<Map<String, Object>>();
        for (TAData info : stampCardMerchantList) {
            TAData row = new TAData(false);

            row.set("merchantId", info.getString("MCNT_ID"));         // 매장아이디
            row.set("merchantNm", info.getString("MCNT_NM"));         // 매장이름
            row.set("brandId", info.getString("BRND_ID"));            // 브랜드ID
            row.set("brandNm", info.getString("BRND_NM"));            // 브랜드이름
            
            // Same image fallback as the merchant list: a blank store image is replaced by the
            // brand image.
            if (StringUtils.isNotBlank(info.getString("MCNT_IMG_URL"))) {
                row.set("merchantImgUrl", info.getString("MCNT_IMG_URL"));    // 매장이미지URL
            } else {
                row.set("merchantImgUrl", info.getString("BRND_IMG_URL"));    // 브랜드이미지URL <--- 매장이미지가 없을경우 브랜드이미지로 대체
            }
            
            // DISTANCE is copied as a string straight from the service row; this handler computes
            // nothing for it.
            row.set("distance", info.getString("DISTANCE"));             // 거리
            
            resStampCardMerchantList.add(row.toMap());
        }
        
        model.addAttribute("stampCardList", resStampCardMerchantList);

    }

    /**
    * @Method Name : stampcardInfoDetail
    * @Return : void
    * @Desc : 스템프 카드 정보 상세 가져오기
    */
    @RequestMapping(value = "/stampcard/info/detail", method = RequestMethod.POST)
    public void stampcardInfoDetail(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));

        // 매장 조회
        TAData merchantInfo = commonService.getMerchant(key, params.getString("merchant"), "FSC");

        // The response "id" comes from the merchant record's own "merchant" field, not from the
        // request parameter.
        model.addAttribute("id", merchantInfo.getString("merchant"));
        model.addAttribute("name", merchantInfo.getString("name"));
        model.addAttribute("latitude", merchantInfo.getString("latitude"));
        model.addAttribute("longitude", merchantInfo.getString("longitude"));
        model.addAttribute("tel", merchantInfo.getString("tel"));
        model.addAttribute("address", merchantInfo.getString("address"));
        model.addAttribute("imgUrl", merchantInfo.getString("imgUrl"));
        // Only the description is passed through convertSpecialCharacters; the other merchant
        // fields are returned raw.
        model.addAttribute("description", commonService.convertSpecialCharacters(merchantInfo.getString("description")));
        model.addAttribute("brand", merchantInfo.getString("brand"));
        model.addAttribute("category", merchantInfo.getString("category"));
        
        // 거리 Calc
        if (StringUtils.isNotBlank(params.getString("lati")) && StringUtils.isNotBlank(params.getString("longi"))) {
            if (StringUtils.isNotBlank(merchantInfo.getString("latitude")) && StringUtils.isNotBlank(merchantInfo.getString("longitude"))) {
                // Result is in kilometres because the literal "kilometer" is passed as the unit.
                double distance = distance(params.getDouble("lati"), params.getDouble("longi"), merchantInfo.getDouble("latitude"), merchantInfo.getDouble("longitude"), "kilometer");
                model.addAttribute("distance", distance);
            }
        }
    }
    
    /**
    * @Method Name : distance
    * @Desc : 거리계산
    */
    private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
    
        // Longitude difference in degrees; the spherical law of cosines below needs only this
        // difference, not the two longitudes.
        double theta = lon1 - lon2;
        // Cosine of the central angle between the two points on a sphere: sin φ1·sin φ2 + cos
        // φ1·cos φ2·cos Δλ.
        double dist = Math.sin(deg2rad(lat1)) 
                    * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) 
                    * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
    
        // Rounding can push the cosine slightly above 1 for identical points; clamping to 1.0
        // keeps acos from returning NaN, giving distance 0.
        dist = Math.acos(Math.min(1.0, dist));
        dist = rad2deg(dist);
        // Degrees of arc times 60 gives nautical miles (one arc-minute each), and ×1.1515 converts
        // to statute miles. Example: 1 degree gives 60 × 1.1515 = 69.09 miles.
        dist = dist * 60 * 1.1515;
    
        // The unit is compared with ==, which matches only the same String object; the literal
        // passed in stampcardInfoDetail is interned and matches, but a unit string built at
        // runtime would not, and the result would stay in miles.
        if (unit == "kilometer") {
            // 1.609344 km per mile: the 1-degree example becomes 69.09 × 1.609344 ≈ 111.19 km.
            dist = dist * 1.609344;
        } else if (unit == "meter") {
            // Metres use the same factor times 1000; no caller in this class passes "meter".
            dist = dist * 1609.344;
        }
    
        return (dist);
    }
    
    /**
    * @Method Name : deg2rad
    * @Desc : 도(degree)를 라디안으로 변환
    */
    private double deg2rad(double deg) {
        // 180 degrees equals π radians. Example: 90 becomes π/2 ≈ 1.5708.
        return (deg * Math.PI / 180.0);
    }
    
    /**
    * @Method Name : rad2deg
    * @Desc : 라디안을 도(degree)로 변환
    */
    private double rad2deg(double rad) {
        // Inverse of deg2rad. Example: π/2 becomes 90.
        return (rad * 180 / Math.PI);
    }

    /**
    * @Method Name : couponUseCancel
    * @Return : void
    * @Desc : 쿠폰 사용취소하기
    */
    @RequestMapping(value = "/stampcard/usecoupon/cancel", method = RequestMethod.POST)
    public void couponUseCancel(@RequestParams TAData params, Model model) {

        String key = params.getString("key");

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));
        // Mirrors couponUse: the customer must exist, then the card and merchant checks run in the
        // same order.
        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 기능키 체크
        if (!params.containsKey("funckey")) {
            logger.error("funckey is required.");
            throw new ComBizException("SC03");
        }
        
        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);

        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }
        
        // MCNT ID 체크
        if (!params.containsKey("merchant")) {
            logger.error("merchant is required.");
            throw new ComBizException("P001");
        }
        
        // 매장 조회
        commonService.getMerchant(params.getString("key"), params.getString("merchant"), "FSC");

        // 운영방식이 '통합운영'일경우 매장아이디의 11번째 글자까지(브랜드ID) 와 스탬프카드 정보의 브랜드ID와 비교
        if (StringUtils.equals(stampCardInfo.getString("INTEG_OP_YN"), "Y")) {
            // Same 11-character brand prefix rule as coupon use, so a cancel is accepted only from
            // a merchant that could have used the coupon.
            if (!StringUtils.equals(stampCardInfo.getString("BRND_ID"), params.getString("merchant").substring(0, 11))) {
                logger.error("Does not match brand id. info:[" + stampCardInfo.getString("BRND_ID") + "], login:[" + params.getString("merchant") + "]");
                throw new ComBizException("SC09");
            }
        } else {
            // 아닌경우 스탬프카드의 매장아이디와 비교
            if (!StringUtils.equals(stampCardInfo.getString("MCNT_ID"), params.getString("merchant"))) {
                logger.error("Does not match merchant id. info:[" + stampCardInfo.getString("MCNT_ID") + "], login:[" + params.getString("merchant") + "]");
                throw new ComBizException("SC09");
            }
        }
        // Only type is forced here; unlike couponUse, the s, p, c, eq and version keys are left as
        // the client sent them.
        params.set("type", "4");

        cardService.useCouponCancel(params);
    }

    /**
    * @Method Name : transferStamps
    * @Return : void
    * @Desc : 스탬프 이관하기
    */
    @RequestMapping(value = "/stampcard/transfer/stamps", method = RequestMethod.POST)
    public void transferStamps(@RequestParams TAData params, Model model) {
        
        // Read before validation; the blank check below uses this local value.
        String key = params.getString("key");

        // Key 체크
        if (params.containsKey("key") == false || StringUtils.isBlank(key)) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));

        // 기존고객 ID(이관대상) 체크
        if (params.containsKey("fromId") == false || StringUtils.isBlank(params.getString("fromId"))) {
            // The source customer is checked before anything is created; a missing fromId stops
            // the request with P001.
            logger.error("fromId is required.");
            throw new ComBizException("P001");
        }

        // 기존고객 ID(이관대상) 체크
        commonService.checkCustomer(key, params.getString("fromId"), "FSC");

        // 신규고객 ID(이관 목적지) 체크
        if (params.containsKey("toId") == false || StringUtils.isBlank(params.getString("toId"))) {
            logger.error("toId is required.");
            throw new ComBizException("P001");
        }

        // 두 아이디가 동일한지 체크
        if (StringUtils.equals(params.getString("fromId"), params.getString("toId"))) {
            // Runs before the destination is registered, so a self-transfer request creates
            // nothing.
            logger.error("user id is equals.");
            throw new ComBizException("P000");
        }

        // 신규고객 ID(이관 목적지) 체크 & 등록
        String dup = commonService.duplicateCheckCustomer(key, params.getString("toId"), "FSC");

        // The destination customer is created on demand, so stamps can be moved to an id that did
        // not exist before the call.
        if (StringUtils.equals(dup, "N")) {
            // 고객이 없을경우 생성
            commonService.registCustomer(key, params.getString("toId"), "FSC");
        }

        // 스탬프카드 Key 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            // Unlike earning, a blank funckey is rejected here too, before the card lookup.
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }

        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);

        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        // 이관스탬프 개수 체크
        if (params.containsKey("transferCnt") == false || StringUtils.isBlank(params.getString("transferCnt"))) {
            logger.error("transferCnt is required.");
            throw new ComBizException("P001");
        } else {
            if (!StringUtils.isNumeric(params.getString("transferCnt"))) {
                logger.error("transferCnt must be a number.");
                // Non-numeric counts raise BadRequestException; a missing count raises
                // ComBizException P001.
                throw new BadRequestException("transfer count must be a number");
            }
        }

        // transferCnt 1~10안에 들어오는지 체크
        int transferCnt = params.getInt("transferCnt");

        // Same 1 to 10 window as earning and cancelling. Example: "4" proceeds, "0" is rejected.
        if ( transferCnt >= 1 && transferCnt <= 10) {

            // The card record fetched above is handed over together with the service record and
            // params.
            cardService.transferStamps(service, params, stampCardInfo);

        } else {
            logger.error("transferCnt can only be entered up to 10.");
            throw new BadRequestException("transfer count can only be entered up to 10");
        }

    }
    
    /**
    * @Method Name : transferCoupons
    * @Return : void
    * @Desc : 쿠폰 이관하기
    */
    @RequestMapping(value = "/stampcard/transfer/coupons", method = RequestMethod.POST)
    public void transferCoupons(@RequestParams TAData params, Model model) {
        
        // Read before validation; the blank check below uses this local value.
        String key = params.getString("key");

        // Key 체크
        if (params.containsKey("key") == false || StringUtils.isBlank(key)) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        // 서비스 체크
        final TAData service = commonService.checkService(key, "FSC");

        params.set("service", service.getString("service"));

        // 기존고객 ID(이관대상) 체크
        if (params.containsKey("fromId") == false || StringUtils.isBlank(params.getString("fromId"))) {
            logger.error("fromId is required.");
            throw new ComBizException("P001");
        }

        // 기존고객 ID(이관대상) 체크
        commonService.checkCustomer(key, params.getString("fromId"), "FSC");

        // 신규고객 ID(이관 목적지) 체크
        if (params.containsKey("toId") == false || StringUtils.isBlank(params.getString("toId"))) {
            logger.error("toId is required.");
            throw new ComBizException("P001");
        }

        // 신규고객 ID(이관 목적지) 체크 & 등록
        String dup = commonService.duplicateCheckCustomer(key, params.getString("toId"), "FSC");

        // Here the destination is registered before the equality check below, the reverse of the
        // order in transferStamps.
        if (StringUtils.equals(dup, "N")) {
            // 고객이 없을경우 생성
            commonService.registCustomer(key, params.getString("toId"), "FSC");
        }

        // 두 아이디가 동일한지 체크
        if (StringUtils.equals(params.getString("fromId"), params.getString("toId"))) {
            // Equal ids are rejected with P000, the same code transferStamps uses.
            logger.error("user id is equals.");
            throw new ComBizException("P000");
        }
        
        // 쿠폰 정보 체크
        List<TAData> coupons = (List<TAData>) params.get("coupons");
        
        // The coupon list must hold 1 to 10 entries. Example: 11 coupons, an empty list, or a
        // missing key all end in P001. Its elements are read as TAData, as stored by the request
        // resolver.
        if (coupons == null || coupons.size() == 0 || coupons.size() > 10) {
            logger.error("coupons is required or too many coupons.");
            throw new ComBizException("P001");
        } else {
            // 쿠폰 발행번호 체크
            for (int i = 0; i < coupons.size(); i++) {
                TAData coupon = coupons.get(i); 
                // Every coupon needs a non-blank issueNo; the first blank one stops the loop with
                // BadRequestException. No funckey or card-use check is made on this path.
                if (StringUtils.isBlank(coupon.getString("issueNo"))) {
                    logger.error("coupons-issueNo is empty.");
                    throw new BadRequestException("coupons-issueNo is empty.");
                }
            }
        }

        // Receives the service record and params; the validated coupon list travels inside params.
        cardService.transferCoupons(service, params);

    }

    /**
    * @Method Name : getStampcardHistory
    * @Return : void
    * @Desc : 스탬프 이용내역 가져오기
    */
    @RequestMapping(value = "/stampcard/history", method = RequestMethod.POST)
    public void getStampcardHistory(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // All presence and sort checks run before the service is resolved, so malformed requests
        // fail without any lookup.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }
        
        // 카드 키 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }

        // 정렬순서
        if (StringUtils.isNotBlank(params.getString("sort")) && !StringUtils.equals(params.getString("sort"), "1") && !StringUtils.equals(params.getString("sort"), "2")) {
            // sort is optional: blank is allowed, otherwise only "1" or "2" are accepted.
            logger.error("invalid sort type");
            throw new ComBizException("P000");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));

        // 에이전트 정보 재조회
        final TAData clientInfo = (TAData) request.getAttribute("clientInfo");
        // clientInfo must be present as a request attribute holding a TAData; if it is absent,
        // getString on null throws NullPointerException.
        final String agentId = clientInfo.getString("CLIENT_LINK_INFO");
        
        // 해당 Agent에 설정된 Service정보가 유효한지 체크
        commonService.checkAgentServiceInfo(agentId, service.getString("service"));

        // The card key must begin with the agent id. Example: agent "AG01" accepts funckey
        // "AG01XYZ" but rejects "AG02XYZ" with SC03. A null agent id makes startsWith return
        // false, so the request is rejected.
        if (!StringUtils.startsWith(params.getString("funckey"), agentId)) {
            logger.error("Invalid funckey [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);

        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        // Stays null when the customer holds no card for this funckey, which yields an empty
        // history list.
        List<TAData> accuList = null;

        // 고객의 스탬프 카드 정보 조회 (없을경우 null임)
        TAData stampCardParams = new TAData(false);
        
        // A separate parameter object with only service, id and funckey, so the lookup does not
        // see other request keys.
        stampCardParams.set("service", params.getString("service"));
        stampCardParams.set("id", custId);
        stampCardParams.set("funckey", params.getString("funckey"));

        TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

        // History is queried only for a customer who already holds this card; a null or empty
        // record skips the query.
        if (custStampCardInfo != null && custStampCardInfo.isEmpty() == false) {
            // 스탬프 카드에 현황 조회
            accuList = cardService.getCustStampCardAccuAllHist(params);
        }

        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

        if (accuList != null && accuList.size() > 0) {
            for (TAData his : accuList) {
                TAData row = new TAData(false);

                // The sequence number is read as an int; date, time and merchant fields are copied
                // as strings.
                row.set("accuSeqNo", his.getInt("ACCU_SEQ_NO"));           // 적립순번
                row.set("date", his.getString("ACCU_DT"));                 // 적립일자
                row.set("time", his.getString("ACCU_TM"));                 // 적립시간
                row.set("id", his.getString("ACCU_MCNT_ID"));              // 적립매장ID
                row.set("name", his.getString("ACCU_MCNT_NM"));            // 적립매장명
                
                outputList.add(row.toMap());
            }
        }

        // Always set, as an empty list when there is nothing to show.
        model.addAttribute("historyList", outputList);
        
    }
    
    /**
    * @Method Name : getStampcardTransferHistory
    * @Return : void
    * @Desc : 이관내역 가져오기
    */
    @RequestMapping(value = "/stampcard/transfer/history", method = RequestMethod.POST)
    public void getStampcardTransferHistory(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // Each validation fails before the service lookup, with P001 for missing values and P000
        // for invalid ones.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        // At least one of fromId and toId must be non-blank; either alone is enough.
        if ((params.containsKey("fromId") == false || StringUtils.isBlank(params.getString("fromId"))) && 
            (params.containsKey("toId") == false || StringUtils.isBlank(params.getString("toId")))) {
            logger.error("fromId or toId is required.");
            throw new ComBizException("P001");
        }

        // 이관 구분코드
        if (params.containsKey("divCd") == false || StringUtils.isBlank(params.getString("divCd"))) {
            logger.error("divCd is required.");
            throw new ComBizException("P001");
        } else {
            // divCd must be "1" or "2", matching the transfer type codes noted on the row mapping
            // below (stamps or coupons).
            if (!StringUtils.equals(params.getString("divCd"), "1") && !StringUtils.equals(params.getString("divCd"), "2")) {
                logger.error("Invalid divCd.");
                throw new ComBizException("P000");
            }
            
            // 카드 키 체크
            if (StringUtils.equals(params.getString("divCd"), "2") && params.containsKey("funckey") && StringUtils.isNotBlank(params.getString("funckey"))) {
                logger.error("Invalid funckey.");
                throw new ComBizException("P000");
            }
        }

        // 정렬순서
        if (StringUtils.isNotBlank(params.getString("sort")) && !StringUtils.equals(params.getString("sort"), "1") && !StringUtils.equals(params.getString("sort"), "2")) {
            logger.error("invalid sort type");
            throw new ComBizException("P000");
        }

        String serviceKey = params.getString("key");
        TAData service = commonService.checkService(serviceKey, "FSC");
        params.set("service", service.getString("service"));
        
        String fromCustId = "";
        // Each supplied id is checked with checkCustomer; an omitted id is skipped and stays "".
        if (params.containsKey("fromId") && StringUtils.isNotBlank(params.getString("fromId"))) {
            // 고객 활성화 체크
            fromCustId = params.getString("fromId");
            commonService.checkCustomer(serviceKey, fromCustId, "FSC");
        }
        
        String toCustId = "";
        if (params.containsKey("toId") && StringUtils.isNotBlank(params.getString("toId"))) {
            // 고객 활성화 체크
            toCustId = params.getString("toId");
            commonService.checkCustomer(serviceKey, toCustId, "FSC");
        }
        
        // params carries fromId, toId, divCd, optional funckey, sort and service to the query
        // unchanged.
        List<TAData> transferList = cardService.getCustStampCardTransferHist(params);

        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
        if (transferList != null && transferList.size() > 0) {
            for (TAData his : transferList) {
                TAData row = new TAData(false);
                
                row.set("date", his.getString("PROC_DT"));                     // 이관일자
                row.set("time", his.getString("PROC_TM"));                     // 이관시간
                row.set("fromId", his.getString("FROM_CUST_ID"));              // 이관 (출발) 고객ID
                row.set("toId", his.getString("TO_CUST_ID"));                  // 이관 (도착) 고객ID
                row.set("divCd", his.getString("TRSF_DIV_CD"));                // 이관구분코드 (1:스탬프, 2: 쿠폰)
                row.set("funcKey", his.getString("FUNC_KEY"));                 // 이관카드키
                row.set("funcNm", his.getString("CARD_NM"));                   // 이관카드명
                // Initial count from TRSF_CNT; for coupon rows it is replaced further down with
                // the number of coupons actually resolved.
                row.set("trsfCnt", his.getInt("TRSF_CNT"));                    // 이관개수 (스탬프 개수 || 쿠폰 장수)
                
                // 쿠폰일경우 쿠폰정보 Set
                List<Map<String, Object>> trsfCpnList = new ArrayList<Map<String, Object>>();
                
                // CPN_ISU_NO holds issue numbers joined by "^". Example: "A^B" yields the tokens
                // "A" and "B", each looked up separately.
                if (StringUtils.isNotBlank(his.getString("CPN_ISU_NO"))) {
                    // 발행번호 리스트 for 돌면서 쿠폰정보 하나씩 가져오기
                    StringTokenizer st = new StringTokenizer(his.getString("CPN_ISU_NO"), "^");

                    if (st != null) {
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            // One getIssueCoupon call per token for every history row, so the
                            // number of calls grows with rows times tokens.
                            TAData isuCpnInfo = commonService.getIssueCoupon(serviceKey, token, "FSC");
                            // The loop below needs a non-null "coupons" list; a null would throw
                            // NullPointerException.
                            List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
                            
                            for (TAData cpnInfo : resIsuCpnList) {
                                TAData cpn = new TAData(false);
                                
                                // Each coupon entry records the issue number it came from, so
                                // several coupons under one issue number share the same isuSeqNo.
                                cpn.set("isuSeqNo", token);                             // 쿠폰 발행번호
                                cpn.set("name", cpnInfo.getString("name"));             // 쿠폰이름
                                cpn.set("status", cpnInfo.getString("status"));         // 쿠폰상태
                                cpn.set("expDate", cpnInfo.getString("expDate"));       // 쿠폰만료일자
                                cpn.set("expTime", cpnInfo.getString("expTime"));       // 쿠폰만료시간
                                
                                trsfCpnList.add(cpn.toMap());
                            }
                        }
                    }

                    // Replaces TRSF_CNT with the number of coupon entries gathered. Example: "A^B"
                    // where each issue returns one coupon gives trsfCnt 2.
                    row.set("trsfCnt", trsfCpnList.size());     // 쿠폰이관장수
                }
                
                // Always present; stays empty for stamp transfers or when CPN_ISU_NO is blank.
                row.set("trsfCpnList", trsfCpnList);
                
                outputList.add(row.toMap());
            }

        }

        model.addAttribute("historyList", outputList);

    }
    
    /**
    * @Method Name : getStampcardTransferCardNo
    * @Return : void
    * @Desc : 고객의 스탬프카드 번호로 고객ID 가져오기
    */
    @RequestMapping(value = "/stampcard/transfer/custid", method = RequestMethod.POST)
    public void getStampcardTransferCardNo(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // Requires key, cardNo and funckey before resolving the service.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        if (params.containsKey("cardNo") == false || StringUtils.isBlank(params.getString("cardNo"))) {
            logger.error("cardNo is required.");
            throw new ComBizException("P001");
        }
        
        // 카드 키 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));
        
        // Looks up the customer id for the card number within the resolved service; the result
        // goes into the model as is.
        String custId = cardService.getCustStampCardNoInfoByCustId(params);

        model.addAttribute("id", custId);

    }
    
    /**
    * @Method Name : getStampcardHistoryTransfer
    * @Return : void
    * @Desc : 스탬프 이용내역 - 스탬프 이관내역 가져오기
    */
    @RequestMapping(value = "/stampcard/history/transfer", method = RequestMethod.POST)
    public void getStampcardHistoryTransfer(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // Same checks as the stamp history endpoint, but without the agent and funckey-prefix
        // checks.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }

        // 카드 키 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }

        // 정렬순서
        if (StringUtils.isNotBlank(params.getString("sort")) && !StringUtils.equals(params.getString("sort"), "1") && !StringUtils.equals(params.getString("sort"), "2")) {
            logger.error("invalid sort type");
            throw new ComBizException("P000");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));

        // The customer must exist; this endpoint never registers one.
        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);

        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        List<TAData> accuList = null;

        // 고객의 스탬프 카드 정보 조회 (없을경우 null임)
        TAData stampCardParams = new TAData(false);
        
        stampCardParams.set("service", params.getString("service"));
        stampCardParams.set("id", custId);
        stampCardParams.set("funckey", params.getString("funckey"));

        TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

        // As in the other history endpoints, the combined earn and transfer history is read only
        // when the customer holds this card.
        if (custStampCardInfo != null && custStampCardInfo.isEmpty() == false) {
            // 스탬프 카드에 현황 조회
            accuList = cardService.getCustStampCardAccuHisTrsfHis(params);
        }

        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

        if (accuList != null && accuList.size() > 0) {
            for (TAData his : accuList) {
                TAData row = new TAData(false);

                // This endpoint names the sequence "seqNo", while the plain history endpoint uses
                // "accuSeqNo" for the same column.
                row.set("seqNo", his.getInt("ACCU_SEQ_NO"));                   // 적립순번
                row.set("date", his.getString("ACCU_DT"));                     // 적립일자
                row.set("time", his.getString("ACCU_TM"));                     // 적립시간
                row.set("id", his.getString("ACCU_MCNT_ID"));                  // 적립매장ID
                row.set("name", his.getString("ACCU_MCNT_NM"));                // 적립매장명
                row.set("divCd", his.getString("ACCU_DIV_CD"));                // 적립구분코드
                row.set("count", his.getInt("ACCU_CNT"));                      // 적립개수
                // openYn is the flag changed by the PUT /stampcard/transfer/history/open endpoint.
                row.set("openYn", his.getString("OPEN_YN"));                   // 열린여부
                
                // 쿠폰일경우 쿠폰정보 Set
                List<Map<String, Object>> trsfCpnList = new ArrayList<Map<String, Object>>();
                
                if (StringUtils.isNotBlank(his.getString("CPN_ISU_NO"))) {
                    // 발행번호 리스트 for 돌면서 쿠폰정보 하나씩 가져오기
                    StringTokenizer st = new StringTokenizer(his.getString("CPN_ISU_NO"), "^");

                    if (st != null) {
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            // Coupon details are fetched per issue number, the same expansion used
                            // in the transfer history endpoint.
                            TAData isuCpnInfo = commonService.getIssueCoupon(key, token, "FSC");
                            List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
                            
                            for (TAData cpnInfo : resIsuCpnList) {
                                TAData cpn = new TAData(false);
                                
                                cpn.set("isuSeqNo", token);                             // 쿠폰 발행번호
                                cpn.set("name", cpnInfo.getString("name"));             // 쿠폰이름
                                cpn.set("status", cpnInfo.getString("status"));         // 쿠폰상태
                                cpn.set("expDate", cpnInfo.getString("expDate"));       // 쿠폰만료일자
                                cpn.set("expTime", cpnInfo.getString("expTime"));       // 쿠폰만료시간
                                
                                trsfCpnList.add(cpn.toMap());
                            }
                        }
                    }

                    // For coupon rows, count becomes the number of coupon entries resolved,
                    // replacing ACCU_CNT.
                    row.set("count", trsfCpnList.size());   // 쿠폰적립장수
                }
                
                row.set("trsfCpnList", trsfCpnList);
                
                outputList.add(row.toMap());
            }
        }

        model.addAttribute("historyList", outputList);
        
    }
    
    /**
    * @Method Name : getStampcardTransferHistoryOpen
    * @Return : void
    * @Desc : 스탬프 이용내역 - 스탬프 이관내역의 열었음 처리
    */
    @RequestMapping(value = "/stampcard/transfer/history/open", method = RequestMethod.PUT)
    public void getStampcardTransferHistoryOpen(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // Mapped to PUT; requires key, id and seqNo, and does not require funckey.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }

        // 순번 체크
        if (params.containsKey("seqNo") == false || StringUtils.isBlank(params.getString("seqNo"))) {
            logger.error("seqNo is required.");
            throw new ComBizException("P001");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));

        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // params carries key, id, seqNo and service; the update target is chosen by the service
        // from these values.
        cardService.modifyCustStampCardTrsfHisForOpenYn(params);
        
    }

    /**
    * @Method Name : getStampcardCancelHistory
    * @Return : void
    * @Desc : 취소내역 가져오기
    */
    @RequestMapping(value = "/stampcard/cancel/history", method = RequestMethod.POST)
    public void getStampcardCancelHistory(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // Same validation order as the stamp history endpoint, including the agent check and the
        // funckey-prefix check.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }
        
        // 카드 키 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }

        // 정렬순서
        if (StringUtils.isNotBlank(params.getString("sort")) && !StringUtils.equals(params.getString("sort"), "1") && !StringUtils.equals(params.getString("sort"), "2")) {
            logger.error("invalid sort type");
            throw new ComBizException("P000");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));

        // 에이전트 정보 재조회
        final TAData clientInfo = (TAData) request.getAttribute("clientInfo");
        final String agentId = clientInfo.getString("CLIENT_LINK_INFO");
        
        // 해당 Agent에 설정된 Service정보가 유효한지 체크
        commonService.checkAgentServiceInfo(agentId, service.getString("service"));

        // The card key must start with the agent id from clientInfo, otherwise SC03.
        if (!StringUtils.startsWith(params.getString("funckey"), agentId)) {
            logger.error("Invalid funckey [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);

        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        List<TAData> cancelList = null;

        // 고객의 스탬프 카드 정보 조회 (없을경우 null임)
        TAData stampCardParams = new TAData(false);
        
        stampCardParams.set("service", params.getString("service"));
        stampCardParams.set("id", custId);
        stampCardParams.set("funckey", params.getString("funckey"));

        TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

        // Cancel history is queried only when the customer holds this card; otherwise the list
        // stays empty.
        if (custStampCardInfo != null && custStampCardInfo.isEmpty() == false) {
            // 스탬프 카드에 취소내역 조회
            cancelList = cardService.getCustStampCardCnclAllHist(params);
        }

        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

        if (cancelList != null && cancelList.size() > 0) {
            for (TAData his : cancelList) {
                TAData row = new TAData(false);

                // The cancel sequence is read as an int; the other fields are copied as strings.
                row.set("cnclSeqNo", his.getInt("CNCL_SEQ_NO"));           // 취소순번
                row.set("date", his.getString("CNCL_DT"));                 // 취소일자
                row.set("time", his.getString("CNCL_TM"));                 // 취소시간
                row.set("id", his.getString("CNCL_MCNT_ID"));              // 취소매장ID
                row.set("name", his.getString("CNCL_MCNT_NM"));            // 취소매장명
                
                outputList.add(row.toMap());
            }
        }

        model.addAttribute("historyList", outputList);
        
    }
    
    /**
    * @Method Name : expiresstampMerchant
    * @Return : void
    * @Desc : 스탬프 소멸
    */
    @RequestMapping(value = "/stampcard/expiresstamps", method = RequestMethod.POST)
    public void expiresstampMerchant(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // A blank key is rejected before the service lookup.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));

        // 유저 ID 체크
        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }

        String custId = params.getString("id");

        // The customer must exist; expiry never registers one.
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 기능키 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }
        
        // 소멸개수 체크
        if (params.containsKey("expiresCnt") == false || StringUtils.isBlank(params.getString("expiresCnt"))) {
            logger.error("expiresCnt is required.");
            throw new ComBizException("P001");
        } else {
            if (!StringUtils.isNumeric(params.getString("expiresCnt"))) {
                logger.error("expiresCnt must be a number.");
                // Non-numeric counts raise BadRequestException; a missing count raises P001.
                throw new BadRequestException("expires count must be a number");
            }
        }
        
        // expiresCnt 1~10안에 들어오는지 체크
        int expiresCnt = params.getInt("expiresCnt");

        // Same 1 to 10 window as the other stamp counts. Example: expiresCnt "10" proceeds, "11"
        // is rejected.
        if ( expiresCnt >= 1 && expiresCnt <= 10) {
            
            // 소멸id 체크
            if (params.containsKey("expiresId") == false || StringUtils.isBlank(params.getString("expiresId"))) {
                // 소멸ID 없을 경우 에이전트ID
                // 에이전트 정보 재조회
                final TAData clientInfo = (TAData) request.getAttribute("clientInfo");
                // When no expiresId is sent, the agent id from clientInfo is used; clientInfo is
                // read only in this case.
                params.set("expiresId", clientInfo.getString("CLIENT_LINK_INFO"));
            } 

            // Receives the count as an int argument alongside params holding the original string.
            cardService.expiresStampCard(service, params, expiresCnt);
            
        } else {
            logger.error("expiresCnt can only be entered up to 10.");
            throw new BadRequestException("expires count can only be entered up to 10");
        }
    }
    
    /**
    * @Method Name : getStampcardExpiresHistory
    * @Return : void
    * @Desc : 소멸내역 가져오기
    */
    @RequestMapping(value = "/stampcard/expires/history", method = RequestMethod.POST)
    public void getStampcardExpiresHistory(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // Same validation and agent checks as the cancel history endpoint.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }
        
        // 카드 키 체크
        if (params.containsKey("funckey") == false || StringUtils.isBlank(params.getString("funckey"))) {
            logger.error("funckey is required.");
            throw new ComBizException("P001");
        }

        // 정렬순서
        if (StringUtils.isNotBlank(params.getString("sort")) && !StringUtils.equals(params.getString("sort"), "1") && !StringUtils.equals(params.getString("sort"), "2")) {
            logger.error("invalid sort type");
            throw new ComBizException("P000");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));

        // 에이전트 정보 재조회
        final TAData clientInfo = (TAData) request.getAttribute("clientInfo");
        final String agentId = clientInfo.getString("CLIENT_LINK_INFO");
        
        // 해당 Agent에 설정된 Service정보가 유효한지 체크
        commonService.checkAgentServiceInfo(agentId, service.getString("service"));
        
        // The card key must begin with the agent id, the same rule as the other agent-checked
        // histories.
        if (!StringUtils.startsWith(params.getString("funckey"), agentId)) {
            logger.error("Invalid funckey [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // 스탬프 카드 정보 조회
        TAData stampCardInfo = cardService.getStampCardInfo(params);

        // 사용여부 체크
        if (StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
            logger.error("Not Used stamp card. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
            throw new ComBizException("SC03");
        }

        List<TAData> expiresList = null;

        // 고객의 스탬프 카드 정보 조회 (없을경우 null임)
        TAData stampCardParams = new TAData(false);
        
        stampCardParams.set("service", params.getString("service"));
        stampCardParams.set("id", custId);
        stampCardParams.set("funckey", params.getString("funckey"));

        TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

        // Expiry history is queried only when the customer holds this card.
        if (custStampCardInfo != null && custStampCardInfo.isEmpty() == false) {
            // 스탬프 카드에 소멸내역 조회
            expiresList = cardService.getCustStampCardExpAllHist(params);
        }

        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

        if (expiresList != null && expiresList.size() > 0) {
            for (TAData his : expiresList) {
                TAData row = new TAData(false);

                // The expiry sequence is read as an int; the other fields are copied as strings.
                row.set("expSeqNo", his.getInt("EXP_SEQ_NO"));           // 소멸순번
                row.set("date", his.getString("EXP_DT"));                // 소멸일자
                row.set("time", his.getString("EXP_TM"));                // 소멸시간
                row.set("id", his.getString("EXP_MCNT_ID"));             // 소멸매장ID
                row.set("name", his.getString("EXP_MCNT_NM"));           // 소멸매장명
                
                outputList.add(row.toMap());
            }
        }

        model.addAttribute("historyList", outputList);
        
    }
    
    /**
    * @Method Name : getStampcardEarnstoresHistory
    * @Return : void
    * @Desc : 적립매장 내역 가져오기 (전체 스템프 카드)
    */
    @RequestMapping(value = "/stampcard/earnstores/history", method = RequestMethod.POST)
    public void getStampcardEarnstoresHistory(@RequestParams TAData params, HttpServletRequest request, Model model) {

        // No funckey is required: the history spans every card of the customer.
        if (params.containsKey("key") == false || StringUtils.isBlank(params.getString("key"))) {
            logger.error("key is required.");
            throw new ComBizException("P001");
        }

        if (params.containsKey("id") == false || StringUtils.isBlank(params.getString("id"))) {
            logger.error("id is required.");
            throw new ComBizException("P001");
        }
        
        // 정렬순서
        if (StringUtils.isNotBlank(params.getString("sort")) && !StringUtils.equals(params.getString("sort"), "1") && !StringUtils.equals(params.getString("sort"), "2")) {
            logger.error("invalid sort type");
            throw new ComBizException("P000");
        }

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSC");
        params.set("service", service.getString("service"));
        
        // 에이전트 정보 재조회
        final TAData clientInfo = (TAData) request.getAttribute("clientInfo");
        final String agentId = clientInfo.getString("CLIENT_LINK_INFO");
        
        // 해당 Agent에 설정된 Service정보가 유효한지 체크
        commonService.checkAgentServiceInfo(agentId, service.getString("service"));

        String custId = params.getString("id");

        // 유저 체크
        commonService.checkCustomer(key, custId, "FSC");

        // Queried for any existing customer, without first checking that the customer holds a
        // card.
        List<TAData> accuList = cardService.getCustStampCardAccuMcntHist(params);

        List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

        // 응답값 포매팅
        if (accuList != null && accuList.size() > 0) {
            for (TAData his : accuList) {
                TAData row = new TAData(false);
                
                row.set("funcKey", his.getString("FUNC_KEY"));                 // 기능코드
                row.set("id", his.getString("ACCU_MCNT_ID"));              // 적립매장ID
                row.set("name", his.getString("ACCU_MCNT_NM"));            // 적립매장명
                // The count is returned as a string, a running total per merchant and card.
                row.set("count", his.getString("ACCU_MCNT_CNT"));          // 스탬프 적립 개수(누적해서)

                outputList.add(row.toMap());
            }
        }

        model.addAttribute("historyList", outputList);
        
    }

    /**
    * @Method Name : viewSamplePage
    * @Return : String
    * @Desc : 샘플 화면
    */
    @RequestMapping(value = "/sample", method = RequestMethod.GET)
    public String viewSamplePage(@RequestParams TAData params, Model model) {
        // GET endpoint whose parameters are not validated; missing values become null model
        // attributes.
        String apikey = params.getString("apikey");
        String funckey = params.getString("funckey");
        String id = params.getString("id");
        
        // Locale of the current request thread as held by Spring; only its language code is used.
        Locale locales = LocaleContextHolder.getLocale();
        
        // Logs the customer id and card key at info level with the region and language.
        logger.info("uuid=[" + id + "]. funcKey=[" + funckey + "]." +
            " region=[" + prop.getProperty("system.region") + "]. langCd=[" + locales.getLanguage() + "]");
        
        model.addAttribute("apiKey", apikey);
        model.addAttribute("uuid", id);
        model.addAttribute("funcKey", funckey);
        // Read from the "config" properties on each request; null if the entry is absent.
        model.addAttribute("region", prop.getProperty("system.region"));
        model.addAttribute("langCd", locales.getLanguage());
        
        // Returns a view name, unlike the other handlers, so the configured view resolver renders
        // the sample page.
        return "standard/stampcard";
    }

}
