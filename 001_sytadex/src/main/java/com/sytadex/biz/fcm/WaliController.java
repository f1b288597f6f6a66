/*
 * Serves the public share and stamp card pages of the Wali flow. Each handler first checks that
 * the request URL contains the configured wali.url without its scheme. The share route renders a
 * customer's stamp card from a share id. The stamp card route signs a set of values with an MD5
 * checksum and redirects to this controller's sign-in route when the session already holds an
 * account, or to the external Wali sign-in page otherwise. The sign-in route decodes the signed
 * values and checks both the page token registered by the stamp card route and the checksum. It
 * then stores the account in the waliSession attribute, registers the customer if new and renders
 * the card.
 */
package com.sytadex.biz.fcm;

import com.sytadex.biz.card.CardService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.security.MessageDigest;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class WaliController
{
	private static final Logger logger = LoggerFactory.getLogger(WaliController.class);
	
    @Autowired
    GatewayService gatewayService;
    
    @Autowired
    CardService cardService;
    
    @Autowired
    CommonService commonService;
    
    /**
     * Configuration properties, read here for wali.url, wali.web.sign.url and the signing secret
     * wali.web.sign.secret.
     */
    @Resource(name = "config")
	Properties prop;
	
	//-----------------------------------------------------------------------------------------------------------
	// Feature#1
	//-----------------------------------------------------------------------------------------------------------
	
    @RequestMapping(value = {"/{shareId}"} , method = RequestMethod.GET)
	public String redirect(@PathVariable String shareId, HttpServletRequest request, Model model) throws Exception
	{
        // Host check: the request URL must contain wali.url minus its scheme; a missing property
        // or a mismatch returns null instead of a view name.
        String reqUrl = request.getRequestURL().toString();
        String waliUrl = prop.getProperty("wali.url");
        if (waliUrl==null)
        {
            logger.warn("wali.url is empty. ["+reqUrl+"]");
            return null;
        }
        
        int idx = -1;
        idx = waliUrl.indexOf("https://");
        if (idx>-1)
            waliUrl = waliUrl.substring(8);
        else
        {
            idx = waliUrl.indexOf("http://");
            if (idx>-1)
                waliUrl = waliUrl.substring(7);
        }
        if (!StringUtils.contains(reqUrl, waliUrl))
        {
            logger.warn("Invalid URL. ["+reqUrl+"]["+waliUrl+"]");
            return null;
        }

        // 공유아이디로 customer 정보 가져오기
        // 공유아이디가 없으면 error
        // 공유아이디가 존재하면 공유아이디에 해당하는 card 정보 가져오기
        
        if (StringUtils.equals(shareId, "favicon"))
            return null;

        String viewName = "";
        // An unknown share id renders share_error with status E01; a known one renders share with
        // the service key, function key and customer id from the share record.
        TAData shareInfo = gatewayService.getShareInfo(shareId);
        if (shareInfo==null)
        {
            logger.error("invalid share id. ["+shareId+"]");
            viewName = "share_error";
            model.addAttribute("status", "E01");
        }
        else
        {
            viewName = "share";
            model.addAttribute("apikey", shareInfo.getString("SVC_KEY"));
            model.addAttribute("funckey", shareInfo.getString("FUNC_KEY"));
            model.addAttribute("userid", shareInfo.getString("CUST_ID"));
            
            TAData stampCardParams = new TAData(false);
            // 상점정보
            stampCardParams.set("service", shareInfo.getString("SVC_CD"));
            // 유저정보
            stampCardParams.set("id", shareInfo.getString("CUST_ID"));
            stampCardParams.set("funckey", shareInfo.getString("FUNC_KEY"));
            // Loads the customer's stamp card using the service code, customer id and function key
            // taken from the share record.
            TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, true);
            // 유저, 상점에 해당하는 스탬포인트정보 설정
            model.addAttribute("custStampCardInfo", custStampCardInfo.toMap());

            // STAT_CD equal to "1" yields status OKAY; any other value, null included, yields E02,
            // yet the card data above stays in the model.
            if (StringUtils.equals(shareInfo.getString("STAT_CD"), "1"))
                model.addAttribute("status", "OKAY");
            else
                model.addAttribute("status", "E02");
        }
		// Both outcomes share the fcm/skit/taiwan/twm/ prefix, e.g. share resolves to
		// fcm/skit/taiwan/twm/share.
		return "fcm/skit/taiwan/twm/"+viewName;
	}

	//-----------------------------------------------------------------------------------------------------------
	// Feature#2
	//-----------------------------------------------------------------------------------------------------------
	
    @RequestMapping(value = {"/stampcard/{stampCardId}"}, method = RequestMethod.GET)
	public String waliSigninFeature2(@PathVariable String stampCardId, HttpServletRequest request, Model model) throws Exception
	{
        // Repeats the host check of the share route with the same null result on failure.
        String reqUrl = request.getRequestURL().toString();
        String waliUrl = prop.getProperty("wali.url");
        if (waliUrl==null)
        {
            logger.warn("wali.url is empty. ["+reqUrl+"]");
            return null;
        }
        
        int idx = -1;
        idx = waliUrl.indexOf("https://");
        if (idx>-1)
            waliUrl = waliUrl.substring(8);
        else
        {
            idx = waliUrl.indexOf("http://");
            if (idx>-1)
                waliUrl = waliUrl.substring(7);
        }
        if (!StringUtils.contains(reqUrl, waliUrl))
        {
            logger.warn("Invalid URL. ["+reqUrl+"]["+waliUrl+"]");
            return null;
        }
		
        if (StringUtils.isBlank(stampCardId))
        {
            logger.warn("Stamp Card Id is empty.");
            return null;
        }
        // indexOf gives the first FSC occurrence, or -1 when absent; anything below 5 leaves no
        // room for the 5-character service code, e.g. "12345FSC01" gives 5 and passes while
        // "123FSC" gives 3 and is refused.
        int serviceCodeIndex = stampCardId.indexOf("FSC");
        // Stamp Card Id에 Feature Code(FSC)가 포함되어 있어야 하고, 그 앞에 Service Code(5자리)가 있어야 한다.
        if (serviceCodeIndex<5)
        {
            logger.warn("Invalid stamp Card Id. ["+stampCardId+"]");
            return null;
        }
        
        // 1. Stamp Card Id 구조 : [Service Code(5연숫자)][Feature Code(3자연문자)][정해진규칙]
        //                         **개별 Client에 배포된 Id에서 Service Code 추출
		String serviceCode = stampCardId.substring(serviceCodeIndex-5, serviceCodeIndex);
		// 2. Stamp Card Information Get
		//    - Stamp Card Id 존재여부 체크
        TAData stampCardParams = new TAData(false);
        // The service code and the full id together key the stamp card lookup; when no card is
        // found, null is returned.
        stampCardParams.set("service", serviceCode);
        stampCardParams.set("funckey", stampCardId);
        TAData stampCardInfo = cardService.getStampCardInfo(stampCardParams);

        // 스탬프카드 정보가 없으면 null 리턴
        if (stampCardInfo==null || stampCardInfo.isEmpty())
        {
            return null;
        }
        
        String viewName = "";
		
		// waliSession holds the account stored by the sign-in route; its presence decides between
		// signing for the internal sign-in route and handing off to the external sign-in page.
		Object sessionObject = request.getSession().getAttribute("waliSession");
		// 3. Session이 있다면 
		if (sessionObject!=null)
		{
			TAData account = (TAData)sessionObject;
			// 3-2. paramterer 생성 후 추가
            // 3-3. TOKEN 생성 & STAMP CARD ID + USER ID + TOKEN + RAND + SECRET = KEY
			String token = StringUtils.remove(UUID.randomUUID().toString(), "-");
			// The token is recorded so the sign-in route can find it with getPageToken; without
			// this step that route rejects the request as an invalid token.
			gatewayService.registPageToken(token);
			String rand = StringUtils.upperCase(StringUtils.remove(UUID.randomUUID().toString(), "-"));
			// The order stampCardId, user id, token, rand, secret must match the
			// r1+r2+r3+rand+secret order the sign-in route recomputes, or the two checksums
			// differ.
			String md5Input = stampCardId + account.getString("id") + token + rand + prop.getProperty("wali.web.sign.secret");
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the signing and the checking side
            // rely on the same default.
            mDigest.update(md5Input.getBytes());
            byte[] resultHashBytes = mDigest.digest();
            StringBuffer sbuf = new StringBuffer();
            String tmpEncTxt = "";
            for (int i=0; i<resultHashBytes.length; i++)
            {
                // Masking with 0xFF turns the signed byte into 0-255, and single hex digits get a
                // leading zero, e.g. byte 0x0A gives "a" then "0a" and byte -1 gives "ff", so the
                // 16-byte digest becomes 32 lowercase hex characters.
                tmpEncTxt = Integer.toHexString((int)resultHashBytes[i] & 0x00FF);
                if (tmpEncTxt==null || tmpEncTxt.length() == 0)
                	sbuf.append("00");
                else if (tmpEncTxt.length() == 1)
                	sbuf.append("0");
                sbuf.append(tmpEncTxt);
            }
            
            // R1 to R3 are Base64 encoded here and decoded again by the sign-in route before it
            // recomputes the checksum; Rand and Checksum travel as plain text.
            model.addAttribute("R1", new String(Base64.encodeBase64(stampCardId.getBytes())));
            model.addAttribute("R2", new String(Base64.encodeBase64(account.getString("id").getBytes())));
            model.addAttribute("R3", new String(Base64.encodeBase64(token.getBytes())));
            model.addAttribute("Rand", rand);
            model.addAttribute("Checksum", sbuf.toString());
            // RDURL points at this controller's /stampcard/signin route, which the redirectsignin
            // view receives as its target.
            model.addAttribute("RDURL", prop.getProperty("wali.url")+"/stampcard/signin");

            viewName = "fcm/skit/taiwan/twm/redirectsignin";
		}
		else
		{
        	String token = StringUtils.remove(UUID.randomUUID().toString(), "-");
            gatewayService.registPageToken(token);
            String rand = StringUtils.upperCase(StringUtils.remove(UUID.randomUUID().toString(), "-"));
			// Without a session there is no user id, so the signed input is only stampCardId,
			// token, rand and secret.
			String md5Input = stampCardId + token + rand + prop.getProperty("wali.web.sign.secret");
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(md5Input.getBytes());
            byte[] resultHashBytes = mDigest.digest();
            StringBuffer sbuf = new StringBuffer();
            String tmpEncTxt = "";
            for (int i=0; i<resultHashBytes.length; i++)
            {
                tmpEncTxt = Integer.toHexString((int)resultHashBytes[i] & 0x00FF);
                if (tmpEncTxt==null || tmpEncTxt.length() == 0)
                	sbuf.append("00");
                else if (tmpEncTxt.length() == 1)
                	sbuf.append("0");
                sbuf.append(tmpEncTxt);
            }

			// 5. Session이 없다면
			// 5-1. WALI WEB 리다이렉

            // parameter 생성
	        // STAMP CARD ID + TOKEN + RAND + SECRET = KEY
			model.addAttribute("P1", stampCardId);
            // Here the id and token are sent unencoded as P1 and P2, and RDURL is the configured
            // external sign-in address wali.web.sign.url.
            model.addAttribute("P2", token);
            model.addAttribute("Rand", rand);
            model.addAttribute("Checksum", sbuf.toString());
            model.addAttribute("RDURL", prop.getProperty("wali.web.sign.url"));

            viewName = "fcm/skit/taiwan/twm/redirectwali";
		}
		
		return viewName;
	}

	//-----------------------------------------------------------------------------------------------------------
	// Feature#3 (WEB)
	//-----------------------------------------------------------------------------------------------------------
	
    @RequestMapping(value = {"/stampcard/signin"} , method = {RequestMethod.GET, RequestMethod.POST})
	public String waliSigninFeature3(@RequestParams TAData params, HttpServletRequest request, Model model) throws Exception
	{
        // Unlike the other routes, a host mismatch here renders share_error instead of returning
        // null.
        String reqUrl = request.getRequestURL().toString();
        String waliUrl = prop.getProperty("wali.url");
        if (waliUrl==null)
        {
            logger.warn("wali.url is empty. ["+reqUrl+"]");
            return null;
        }

        int idx = -1;
        idx = waliUrl.indexOf("https://");
        if (idx>-1)
            waliUrl = waliUrl.substring(8);
        else
        {
            idx = waliUrl.indexOf("http://");
            if (idx>-1)
                waliUrl = waliUrl.substring(7);
        }
        if (!StringUtils.contains(reqUrl, waliUrl))
        {
            logger.warn("Invalid URL. ["+reqUrl+"]["+waliUrl+"]");
            return "fcm/skit/taiwan/twm/share_error";
        }
		
		String r1 = params.getString("R1");
		String r2 = params.getString("R2");
		String r3 = params.getString("R3");
		String rand = params.getString("Rand");
		String checksum = params.getString("Checksum");
		// R1, R2 and R3 arrive Base64 encoded and are decoded to the stamp card id, user id and
		// page token.
		byte[] r1Bytes = Base64.decodeBase64(r1);
		r1 = new String(r1Bytes);
		byte[] r2Bytes = Base64.decodeBase64(r2);
		r2 = new String(r2Bytes);
		byte[] r3Bytes = Base64.decodeBase64(r3);
		r3 = new String(r3Bytes);
		
		// 1. Token이 존재하지 않으면 null 리턴
        TAData tokenHis = gatewayService.getPageToken(r3);
        if (tokenHis==null || tokenHis.isEmpty())
		{
            logger.error("Invalid token. token=["+r3+"]");
            return null;
		}
		
		// 파라미터 MD5 생성
        String md5Input = r1 + r2 + r3 + rand + prop.getProperty("wali.web.sign.secret");
		MessageDigest mDigest = MessageDigest.getInstance("MD5");
        mDigest.update(md5Input.getBytes());
        byte[] resultHashBytes = mDigest.digest();
        StringBuffer sbuf = new StringBuffer();
        String tmpEncTxt = "";
        for (int i=0; i<resultHashBytes.length; i++)
        {
            tmpEncTxt = Integer.toHexString((int)resultHashBytes[i] & 0x00FF);
            if (tmpEncTxt==null || tmpEncTxt.length() == 0)
            	sbuf.append("00");
            else if (tmpEncTxt.length() == 1)
            	sbuf.append("0");
            sbuf.append(tmpEncTxt);
        }
		// StringUtils.equals is null-safe, so a missing Checksum parameter simply fails the
		// comparison and returns null.
		String md5Checksum = sbuf.toString();
		// 2. MD5 Checksum Validation Check
		if (!StringUtils.equals(checksum, md5Checksum))
		{
		    logger.error("Checksum don't match. param=["+checksum+"]. md5=["+md5Checksum+"]");
			return null;
		}
		
        TAData account = new TAData(false);
        account.set("id", r2);
        account.set("token", r3);
        
        // Storing the account in waliSession makes later stamp card requests take the session
        // branch; it is set before the stamp card lookup, so it remains even if that lookup fails.
        request.getSession().setAttribute("waliSession", account);

        // Takes the 5 characters before the first FSC as the service code, as the stamp card route
        // does.
        int serviceCodeIndex = r1.indexOf("FSC");
        String serviceCode = r1.substring(serviceCodeIndex-5, serviceCodeIndex);
        TAData svcKeyInfo = gatewayService.getServiceKeyInfo(serviceCode);
		// A duplicateCheckCustomer result of "N" leads to registering the user under the service
		// key with type FCM; any other answer skips registration.
		String dup = commonService.duplicateCheckCustomer(svcKeyInfo.getString("SVC_KEY"), r2, "FCM");
        if (StringUtils.equals(dup, "N"))
			// 5-2. 사용자정보 저장
			commonService.registCustomer(svcKeyInfo.getString("SVC_KEY"), r2, "FCM");

		// 3. SERVICE CODE 추출
		// 4. 스탬프카드정보 조회
        TAData stampCardParams = new TAData(false);
        stampCardParams.set("service", serviceCode);
        stampCardParams.set("funckey", r1);
        // A missing stamp card renders share_error, after the customer may already have been
        // registered above.
        TAData stampCardInfo = cardService.getStampCardInfo(stampCardParams);
        // Stamp Card & Customer
        if (stampCardInfo==null || stampCardInfo.isEmpty())
		{
            logger.warn("Invalid stamp card. ["+serviceCode+"]["+r1+"]");
            return "fcm/skit/taiwan/twm/share_error";
		}
        
		// 5-3. 넘어온 STAMP CARD ID를 기준으로 스탬프 정보 조회
		// 5-4. 스탬프카드 페이지 표시
        model.addAttribute("USER_ID", r2);
		// The webcard view gets the user id, service key, function key and the card data as a map.
		model.addAttribute("SVC_KEY", svcKeyInfo.getString("SVC_KEY"));
        model.addAttribute("FUNC_KEY", r1);
		model.addAttribute("stampCardInfo", stampCardInfo.toMap());
		
        return "fcm/skit/taiwan/twm/webcard";
	}
    
}
