/*
 * Serves the stamp rally endpoints under /fsr as a Spring MVC controller. Each handler first
 * passes the request key to commonService.checkService with "FSR" and copies the returned
 * "service" value into params. Handlers tied to a customer also call checkCustomer before
 * delegating to RallyService. The same params object is then passed to the later service calls, so
 * values set earlier, such as merchant, stamp and rallyDivCd, are visible to them. Rows are mapped
 * from database-style column names to camelCase response keys in the Model, and the stamping
 * handlers re-render the rally through setDetail after accumulating.
 */
package com.sytadex.biz.rally;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 스탬프랠리 Controller Class
 */
@Controller
@RequestMapping("/fsr")
public class RallyController {

    /**
     * Handles every read and write of rally, stamp, coupon and user data for this controller;
     * handlers pass it the shared params map.
     */
    @Autowired
    RallyService rallyService;

    /**
     * Provides key and customer validation, stamp certification, merchant lookup by stamp number,
     * customer registration and the special-character conversion used on free text in setDetail.
     */
    @Autowired
    CommonService commonService;

    /**
     * 고객 스탬프랠리 진행중 목록 정보를 조회한다.
     */
    @RequestMapping(value = "/stamprally/list", method = RequestMethod.POST)
    public void stamprallyList(@RequestParams TAData params, Model model) {

        // The key selects the service and the id selects the customer. checkService's "service"
        // value is stored in params so the RallyService queries below receive it, and
        // checkCustomer runs before any rally data is read.
        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // Returns one row per rally the customer is taking part in; the loop below reads it
        // without a null check.
        List<TAData> custStampRallyList = rallyService.getCustStampRallyList(params);

        // Each row is copied field by field under the response key names. Counts, dates and times
        // stay strings exactly as the service returns them.
        List<Map<String, Object>> resCustStampRallyList = new ArrayList<>();
        for (TAData info : custStampRallyList) {
            TAData row = new TAData();
            row.set("key", info.getString("FUNC_KEY"));
            row.set("mcntName", info.getString("mcntName"));
            row.set("name", info.getString("RALLY_NM"));
            row.set("imgUrl", info.getString("RALLY_IMG_URL"));
            row.set("allCount", info.getString("STAMP_ALL_CNT"));
            row.set("accuCount", info.getString("STAMP_ACCU_CNT"));
            row.set("couponYn", info.getString("isuCpnYn"));
            row.set("couponCount", info.getString("isuCpnCnt"));
            row.set("lastAccuDate", info.getString("LST_ACCU_DT"));
            row.set("lastAccuTime", info.getString("LST_ACCU_TM"));
            resCustStampRallyList.add(row.toMap());
        }

        model.addAttribute("custStampRallyList", resCustStampRallyList);
    }

    /**
     * 스탬프랠리(실제 사용자)를 조회한다.
     */
    @RequestMapping(value = "/stamprally/detail", method = RequestMethod.POST)
    public void stamprallyDetail(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // Passing true makes setDetail add the customer-specific sections: existYn, expiry,
        // accumulation history and issued coupons.
        setDetail(params, model, true);
    }

    /**
     * 스탬프랠리(샘플 사용자)를 조회한다.
     */
    @RequestMapping(value = "/stamprally/dummy", method = RequestMethod.POST)
    public void stamprallyDummy(@RequestParams TAData params, Model model) {

        // No id is read and no customer check is made. setDetail with false returns only the rally
        // definition and its coupon lists, and expDate and expTime stay empty strings.
        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));

        setDetail(params, model, false);
    }

    /**
     * 고객 스탬프랠리를 추가한다.
     */
    @RequestMapping(value = "/stamprally", method = RequestMethod.POST)
    public void stampcardAdd(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // Adds the rally to the customer using whatever rally identifiers the request carried in
        // params.
        rallyService.addStampRallyInfo(params);
    }

    /**
     * 고객 스탬프랠리를 삭제한다.
     */
    @RequestMapping(value = "/stamprally", method = RequestMethod.DELETE)
    public void stampcardRemove(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // Removes the customer's rally using the identifiers in params; nothing is written to the
        // model.
        rallyService.removeStampRallyInfo(params);
    }

    /**
     * 고객 스탬프랠리 연결된 쿠폰 목록 정보를 조회한다.
     */
    @RequestMapping(value = "/coupon", method = RequestMethod.POST)
    public void coupon(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // The null check below means a null result still produces an empty custCpnList rather than
        // a missing attribute.
        List<TAData> custCouponList = rallyService.getCustCouponList(params);

        List<Map<String, Object>> resCustCouponList = new ArrayList<>();

        if (custCouponList != null) {

            for (TAData info : custCouponList) {

                TAData row = new TAData();
                row.set("issueNo", info.getString("issueNo"));
                row.set("code", info.getString("code"));
                row.set("name", info.getString("name"));
                row.set("divide", info.getString("divide"));
                row.set("description", info.getString("description"));
                row.set("imgUrl", info.getString("imgUrl"));
                row.set("imgDetailUrl", info.getString("imgDetailUrl"));
                row.set("no", info.getString("no"));
                row.set("issueDate", info.getString("issueDate"));
                row.set("issueTime", info.getString("issueTime"));
                row.set("expDate", info.getString("expDate"));
                row.set("expTime", info.getString("expTime"));
                row.set("status", info.getString("status"));
                row.set("cancelDate", info.getString("cancelDate"));
                row.set("cancelTime", info.getString("cancelTime"));
                row.set("useDate", info.getString("useDate"));
                row.set("useTime", info.getString("useTime"));
                // The response key is all lower case ("funckey") while the source column is
                // "funcKey"; clients depend on the lower-case spelling.
                row.set("funckey", info.getString("funcKey"));

                resCustCouponList.add(row.toMap());
            }
        }

        model.addAttribute("custCpnList", resCustCouponList);
    }

    /**
     * 고객 스탬프랠리 연결된 쿠폰을 사용한다.
     */
    @RequestMapping(value = "/coupon", method = RequestMethod.PUT)
    public void couponUse(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // Passes the request's own params, including any s, p, c, eq and version values,
        // unchanged; the otp handler blanks those keys before making the same call.
        rallyService.useCoupon(params);
    }

    /**
     * 스탬프 스탬핑한다.
     */
    @RequestMapping(value = "/addstamp/stamping", method = RequestMethod.PUT)
    public void addstampStamping(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // Certifies the stamp for the rally named by funckey. The returned merchant and stamp
        // values become the accumulation's merchant and stamp.
        TAData certInfo = commonService.certificateStamp(key, "FSR",
                params.getString("funckey"), params);

        params.set("merchant", certInfo.getString("merchant"));
        // rallyDivCd records which channel produced the stamp: this controller uses "1" for
        // certified stamping, "2" for a stamp number, "3" for merchant registration and "4" for
        // OTP approval.
        params.set("rallyDivCd", "1");
        params.set("stamp", certInfo.getString("stamp"));

        rallyService.accumulateStampRally(service, params);

        // Runs after accumulation, so the detail it builds already includes the new stamp in
        // accuList and accuCount.
        setDetail(params, model, true);
    }

    /**
     * 스탬프 번호로 스탬핑한다.
     */
    @RequestMapping(value = "/addstamp/stampno", method = RequestMethod.PUT)
    public void addstampStampno(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // Finds the merchant that owns the given stamp number. The stamp number itself is then
        // used as the stamp value, instead of a certified one.
        TAData certInfo = commonService.getMerchantByStamp(key, params.getString("stampNo"),
                "FSR");

        params.set("merchant", certInfo.getString("merchant"));
        params.set("rallyDivCd", "2");
        params.set("stamp", params.getString("stampNo"));

        rallyService.accumulateStampRally(service, params);

        setDetail(params, model, true);
    }

    /**
     * 가맹점에서 서버로 적립된 스탬프를 등록하기위한 채널
     */
    @RequestMapping(value = "/addstamp/merchant", method = RequestMethod.PUT)
    public void addstampMerchant(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String custId = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        commonService.checkCustomer(key, custId, "FSR");

        // No merchant or stamp is looked up here, so accumulateStampRally receives whatever
        // merchant and stamp fields the request supplied.
        params.set("rallyDivCd", "3");

        rallyService.accumulateStampRally(service, params);

        setDetail(params, model, true);
    }

    /**
     * 스탬프/쿠폰 승인 요청에 의한 스탬프/보유한 쿠폰을 사용한다.
     */
    @RequestMapping(value = "/otp", method = RequestMethod.PUT)
    public void otp(@RequestParams TAData params, Model model) {

        // aprvData
        // key,1,id,funcKey
        // key,3,id,funcKey,issueNo
        String[] aprvData = StringUtils.split(params.getString("aprvData"), ",");

        // StringUtils.split drops empty fields, so an empty field shifts the later ones left. At
        // least four fields are needed, and five for type "3". For example, "k,3,u,f,55" gives key
        // k, id u, funckey f and issueNo 55.
        String isuDivCd = aprvData[1];

        params.set("key", aprvData[0]);
        params.set("id", aprvData[2]);
        params.set("funckey", aprvData[3]);
        // Only the coupon form carries an issueNo, and it also sets type to "2" for useCoupon.
        if (StringUtils.equals(isuDivCd, "3")) {
            params.set("issueNo", aprvData[4]);
            params.set("type", "2");
        }

        // 1. 키체크
        TAData service = commonService.checkService(aprvData[0], "FSR");
        // The key and id checked here come from aprvData, which has already overwritten the
        // request's own key and id in params.
        params.set("service", service.getString("service"));
        commonService.checkCustomer(aprvData[0], aprvData[2], "FSR");

        if (StringUtils.equals(isuDivCd, "1")) { // 스탬프

            // 2. 적립 가능한 스탬프인지 체크한다.
            params.set("accuCnt", params.getString("accuCnt"));
            // For a stamp approval, nothing is accumulated unless the service confirms the stamp
            // can be accumulated; otherwise ComBizException "SR15" ends the request.
            boolean exist = rallyService.existAccumulateStamp(params);
            if (!exist) {
                throw new ComBizException("SR15");
            }

            // Accumulation through approval is tagged "4", then goes through the same
            // accumulateStampRally path as the other channels.
            params.set("rallyDivCd", "4");

            rallyService.accumulateStampRally(service, params);

        } else if (StringUtils.equals(isuDivCd, "3")) { // 쿠폰

            // trimToEmpty turns a null or blank stampNo into an empty string, so only a real stamp
            // number takes this branch; anything else falls to the existUseStamp check.
            if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("stampNo")))) {
                // 3. stampNo 로부터 사용 스탬프 정보를 조회해 merchant 설정
                TAData useStampInfo = rallyService.getUseStampInfo(params);
                if (useStampInfo == null || useStampInfo.isEmpty()) {
                    throw new ComBizException("SR16");
                }

                // The merchant for the coupon use comes from the stamp's MCNT_ID. A null or empty
                // lookup result raises "SR16" first.
                params.set("merchant", useStampInfo.getString("MCNT_ID"));
            } else {
                // 3. 보유한 스탬프가 있는지 체크
                boolean hasStamp = rallyService.existUseStamp(params);
                if (!hasStamp) {
                    throw new ComBizException("SR16");
                }
            }

            // 4. issueNo 쿠폰을 사용처리한다.
            params.set("s", "");
            params.set("p", "");
            params.set("c", "");
            params.set("eq", "");
            params.set("version", "");

            rallyService.useCoupon(params);
        }
    }

    /**
     * 고객 스탬프랠리를 추가한다. 추가시 고객 정보가 등록되지 않은 경우 회원정보를 등록한 후 스탬프랠리를 추가한다.
     */
    @RequestMapping(value = "/stamprally/simple", method = RequestMethod.POST)
    public void stampcardSimple(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        String id = params.getString("id");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        // Any answer other than "N" counts as an existing customer; on "N" the customer is
        // registered first, so the rally insert that follows has a customer to belong to.
        String dup = commonService.duplicateCheckCustomer(key, id, "FSR");
        if (StringUtils.equals(dup, "N")) {
            commonService.registCustomer(key, id, "FSR"); // 고객정보 등록
        }

        rallyService.addStampRallyInfo(params);

        setDetail(params, model, true);
    }

    /**
     * 스탬프랠리 샘플 URL 정보를 받아온다.
     */
    @RequestMapping(value = "/stamprally/url", method = RequestMethod.POST)
    public void stamprallyUrl(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));
        // The service returns a funckey for the sample rally, and only that value is placed in the
        // model.
        String funckey = rallyService.getStampRallySampleUrl(params);

        model.addAttribute("funckey", funckey);
    }

    /**
     * Fills the model with the rally named in params. The rally definition and both coupon lists
     * are always added; when customer is false the method stops after them. Otherwise it adds
     * existYn, computed expiry, accumulation history and the customer's issued coupons.
     */
    private void setDetail(TAData params, Model model, boolean customer) {

        // The definition row supplies the display fields and also EXP_DIV_CD, DSN_EXP_DT,
        // DSN_EXP_TM and EXP_DIV_VAL, which the expiry calculation reads later.
        TAData rallyInfo = rallyService.getStampRallyInfo(params);

        model.addAttribute("key", rallyInfo.getString("FUNC_KEY"));
        model.addAttribute("name", rallyInfo.getString("RALLY_NM"));
        model.addAttribute("rallyImgUrl", rallyInfo.getString("RALLY_IMG_URL"));
        model.addAttribute("allCount", rallyInfo.getString("STAMP_ALL_CNT"));
        // Benefit and excluded-merchant texts are free text, so they go through
        // convertSpecialCharacters, unlike the other fields.
        model.addAttribute("benefit", commonService
                .convertSpecialCharacters(rallyInfo.getString("BENEFIT_INFO")));
        model.addAttribute("bgImgUrl", rallyInfo.getString("STAMP_BG_IMG_URL"));
        model.addAttribute("accuOnImgUrl", rallyInfo.getString("STAMP_ACCU_ON_IMG_URL"));
        model.addAttribute("accuOffImgUrl", rallyInfo.getString("STAMP_ACCU_OFF_IMG_URL"));
        model.addAttribute("excptMerchant",
                commonService.convertSpecialCharacters(rallyInfo.getString("EXCPT_MCNT_CTNT")));
        // Set to empty first so sample responses still carry both keys; the customer path
        // overwrites them below.
        model.addAttribute("expDate", "");
        model.addAttribute("expTime", "");

        List<TAData> rallyCpnList = rallyService.getStampRallyCouponList(params);

        List<Map<String, Object>> resRallyCpnList = new ArrayList<>();

        if (rallyCpnList != null && rallyCpnList.size() > 0) {

            for (TAData rallyCpnInfo : rallyCpnList) {

                TAData row = new TAData();
                // Rows in this list take their order from STAMP_PUB_CNT, while the order-coupon
                // list below takes it from RALLY_ODR_NO.
                row.set("order", rallyCpnInfo.getString("STAMP_PUB_CNT"));
                row.set("code", rallyCpnInfo.getString("code"));
                row.set("name", rallyCpnInfo.getString("name"));
                row.set("description", rallyCpnInfo.getString("description"));
                row.set("imgUrl", rallyCpnInfo.getString("imgUrl"));
                row.set("imgDetailUrl", rallyCpnInfo.getString("imgDetailUrl"));
                row.set("onImgUrl", rallyCpnInfo.getString("onImgUrl"));
                row.set("offImgUrl", rallyCpnInfo.getString("offImgUrl"));

                resRallyCpnList.add(row.toMap());
            }
        }

        // Counts come from the mapped list, so a null or empty service result gives 0 and an empty
        // list.
        model.addAttribute("rallyCpnCount", resRallyCpnList.size());
        model.addAttribute("rallyCpnList", resRallyCpnList);

        List<TAData> rallyOdrCpnList = rallyService.getStampRallyOrderCouponList(params);

        List<Map<String, Object>> resRallyOdrCpnList = new ArrayList<>();

        if (rallyOdrCpnList != null && rallyOdrCpnList.size() > 0) {

            for (TAData odrCpnInfo : rallyOdrCpnList) {

                TAData row = new TAData();
                row.set("order", odrCpnInfo.getString("RALLY_ODR_NO"));
                row.set("code", odrCpnInfo.getString("code"));
                row.set("name", odrCpnInfo.getString("name"));
                row.set("description", odrCpnInfo.getString("description"));
                row.set("imgUrl", odrCpnInfo.getString("imgUrl"));
                row.set("imgDetailUrl", odrCpnInfo.getString("imgDetailUrl"));
                row.set("onImgUrl", odrCpnInfo.getString("onImgUrl"));
                row.set("offImgUrl", odrCpnInfo.getString("offImgUrl"));

                resRallyOdrCpnList.add(row.toMap());
            }
        }

        model.addAttribute("rallyOdrCpnCount", resRallyOdrCpnList.size());
        model.addAttribute("rallyOdrCpnList", resRallyOdrCpnList);

        // The sample path ends here, leaving expDate and expTime as empty strings.
        if (!customer) {
            return;
        }

        // existYn starts as "Y" and becomes "N" only when the customer has no row for this rally;
        // the rest of the detail is still built either way.
        model.addAttribute("existYn", "Y");

        TAData custRallyInfo = rallyService.getCustStampRallyInfo(params, false);

        if (custRallyInfo == null) {
            model.addAttribute("existYn", "N");
        }

        // 유효기간 설정
        String expDt = "";
        String expTm = "";
        if (!StringUtils.equals(rallyInfo.getString("EXP_DIV_CD"), "0")) {
            if (StringUtils.equals(rallyInfo.getString("EXP_DIV_CD"), "1")) {
                expDt = rallyInfo.getString("DSN_EXP_DT");
                expTm = rallyInfo.getString("DSN_EXP_TM");
            } else if (custRallyInfo != null
                    && StringUtils.equals(rallyInfo.getString("EXP_DIV_CD"), "2")) {
                expDt = DateUtil.addMonth(custRallyInfo.getString("CREAT_DT"),
                        rallyInfo.getInt("EXP_DIV_VAL"));
                // 2359 is the last minute of the day in HHmm form, so a relative expiry lasts
                // through the whole computed date.
                expTm = "2359";
            } else if (custRallyInfo != null
                    && StringUtils.equals(rallyInfo.getString("EXP_DIV_CD"), "3")) {
                expDt = DateUtil.addDay(custRallyInfo.getString("CREAT_DT"),
                        rallyInfo.getInt("EXP_DIV_VAL"));
                expTm = "2359";
            } else if (custRallyInfo != null
                    && StringUtils.isNotBlank(custRallyInfo.getString("LST_ACCU_DT"))
                    && StringUtils.equals(rallyInfo.getString("EXP_DIV_CD"), "4")) {
                expDt = DateUtil.addMonth(custRallyInfo.getString("LST_ACCU_DT"),
                        rallyInfo.getInt("EXP_DIV_VAL"));
                expTm = "2359";
            } else if (custRallyInfo != null
                    && StringUtils.isNotBlank(custRallyInfo.getString("LST_ACCU_DT"))
                    && StringUtils.equals(rallyInfo.getString("EXP_DIV_CD"), "5")) {
                expDt = DateUtil.addDay(custRallyInfo.getString("LST_ACCU_DT"),
                        rallyInfo.getInt("EXP_DIV_VAL"));
                expTm = "2359";
            }
        }

        model.addAttribute("expDate", expDt);
        model.addAttribute("expTime", expTm);

        List<TAData> rallyAccuHist = rallyService.getCustStampRallyAccuHist(params);

        List<Map<String, Object>> resRallyAccuList = new ArrayList<>();

        if (rallyAccuHist != null && rallyAccuHist.size() > 0) {

            for (TAData info : rallyAccuHist) {

                TAData resRallyAccuInfo = new TAData();
                // Sequence and order numbers are read with getInt, so they reach the response as
                // numbers, while the other fields stay strings.
                resRallyAccuInfo.set("accuNo", info.getInt("ACCU_SEQ_NO"));
                resRallyAccuInfo.set("order", info.getInt("RALLY_ODR_NO"));
                resRallyAccuInfo.set("accuOnImgUrl", info.getString("STAMP_ACCU_ON_IMG_URL"));
                resRallyAccuInfo.set("accuDate", info.getString("ACCU_DT"));
                resRallyAccuInfo.set("accuTime", info.getString("ACCU_TM"));
                resRallyAccuInfo.set("accuMcntId", info.getString("ACCU_MCNT_ID"));
                resRallyAccuInfo.set("accuMcntNm", info.getString("MCNT_NM"));

                resRallyAccuList.add(resRallyAccuInfo.toMap());
            }
        }

        // accuCount is the number of history rows returned, not the STAMP_ACCU_CNT column used in
        // the list endpoint.
        model.addAttribute("accuCount", resRallyAccuList.size());
        model.addAttribute("accuList", resRallyAccuList);

        // 쿠폰 조회
        List<TAData> custCpnList = rallyService.getCustRallyCouponList(params);

        List<Map<String, Object>> resCustCpnList = new ArrayList<>();

        if (custCpnList != null) {

            for (TAData custCpnInfo : custCpnList) {

                TAData row = new TAData();
                row.set("issueNo", custCpnInfo.getString("issueNo"));
                row.set("code", custCpnInfo.getString("code"));
                row.set("name", custCpnInfo.getString("name"));
                row.set("description", custCpnInfo.getString("description"));
                row.set("imgUrl", custCpnInfo.getString("imgUrl"));
                row.set("imgDetailUrl", custCpnInfo.getString("imgDetailUrl"));
                row.set("no", custCpnInfo.getString("no"));
                row.set("issueDate", custCpnInfo.getString("issueDate"));
                row.set("issueTime", custCpnInfo.getString("issueTime"));
                row.set("expDate", custCpnInfo.getString("expDate"));
                row.set("expTime", custCpnInfo.getString("expTime"));
                row.set("status", custCpnInfo.getString("status"));
                row.set("cancelDate", custCpnInfo.getString("cancelDate"));
                row.set("cancelTime", custCpnInfo.getString("cancelTime"));
                row.set("useDate", custCpnInfo.getString("useDate"));
                row.set("useTime", custCpnInfo.getString("useTime"));
                row.set("cpnNo", custCpnInfo.getString("cpnNo"));

                resCustCpnList.add(row.toMap());
            }
        }

        model.addAttribute("custCpnList", resCustCpnList);
    }

    /**
     * 고객 스탬프랠리 사용자 목록 정보를 조회한다.
     */
    @RequestMapping(value = "/stamprally/users", method = RequestMethod.POST)
    public void userList(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));

        // Lists the users of the service's rallies by name with their accumulated count; the count
        // is read as an int. The loop reads the result without a null check.
        List<TAData> userList = rallyService.getUserList(params);

        List<Map<String, Object>> resUserList = new ArrayList<>();
        for (TAData info : userList) {

            TAData row = new TAData();
            row.set("name", info.getString("CUST_NM"));
            row.set("accuCnt", info.getInt("STAMP_ACCU_CNT"));
            resUserList.add(row.toMap());
        }

        model.addAttribute("userList", resUserList);
    }

    /**
     * 가맹점의 현재 진행 가능한 스탬프랠리 목록정보 조회
     */
    @RequestMapping(value = "/stamprally/list/mid", method = RequestMethod.POST)
    public void getStamprallyListByMerchantId(@RequestParams TAData params, Model model) {

        String key = params.getString("key");
        TAData service = commonService.checkService(key, "FSR");
        params.set("service", service.getString("service"));

        // Rallies are looked up by service and by the merchant given in the request, not by the
        // request's funckey.
        List<TAData> stampRallyList = rallyService.getStampRallyListByMerchant(service.getString("service"),
                params.getString("merchant"));

        List<Map<String, Object>> resStampRallyList = new ArrayList<>();

        if (stampRallyList != null && stampRallyList.size() > 0) {

            for (TAData stampRallyInfo : stampRallyList) {

                // 스탬프랠리 만료일 체크
                if (StringUtils.equals(stampRallyInfo.getString("EXP_DIV_CD"), "1")) {
                    String compareDateTime = stampRallyInfo.getString("DSN_EXP_DT")
                            + stampRallyInfo.getString("DSN_EXP_TM");
                    if (DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
                        continue;
                    }
                }

                TAData row = new TAData(false);
                row.set("funcKey", stampRallyInfo.getString("FUNC_KEY"));
                row.set("rallyName", stampRallyInfo.getString("RALLY_NM"));
                row.set("allCount", stampRallyInfo.getString("STAMP_ALL_CNT"));
                row.set("rallyImgUrl", stampRallyInfo.getString("RALLY_IMG_URL"));

                resStampRallyList.add(row.toMap());
            }
        }

        // The filtered rallies are returned under "functions", with funcKey keeping its camel-case
        // spelling.
        model.addAttribute("functions", resStampRallyList);
    }

}
