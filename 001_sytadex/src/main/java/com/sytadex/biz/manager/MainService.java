/*
 * Handles the server side of in-store code redemption: it issues one-time codes, then accepts a
 * code, a stamp number, a random-number-table entry or a daily random number from a store, checks
 * it against the database through dao and forwards the accrual to remote endpoints. The four
 * processing methods share one path. They cap accuCnt at 20 when counting is on, then look up the
 * issue row or store. Unless the function code starts with X, they run otpProcess, which PUTs to
 * an external service URL and/or a function URL using the MNG client info. Finally they record the
 * outcome in the OTP issue table. getCoordinate must run before processRandomNumberTable, which
 * consumes and clears the stored coordinate, and a separate clock-driven routine picks a screen
 * colour that changes every six minutes.
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import java.util.UUID;

import javax.annotation.Resource;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 업무 메뉴-서비스<br>
 */
@Service("mainService")
public class MainService {
  private static final Logger logger = LoggerFactory.getLogger(MainService.class);

  /**
   * Supplies the client information for function "MNG" that is passed to both outbound
   * Communicater calls in otpProcess.
   */
  @Autowired
  CommonService commonService;

  /**
   * Every query goes through this DAO by statement id; most methods log any exception from it and
   * rethrow it as ComBizException C999.
   */
  @Resource(name = "commonDao")
  private CommonDao dao;

  @Resource(name = "config")
  Properties prop;  

  /** OTP 간격 */
  private final int OTP_INTERVAL_SEC = 2;

  /** SecretCard Size */
  private static final int SC_MAX_CNT = 35;  
  
  /**
   * With the value 4, makeCardTable builds each cell from the last two characters of two
   * consecutive HMAC values; SC_MAX_CNT (35) sets how many cells a card has and the valid
   * coordinate range.
   */
  private static final int SC_NO_SIZE = 4;
  
  /**
   * 사전예방 매장포스 위한 화면전환 색상 정보 얻기<br>
   * @return
   */
  public TAData getPreventColorInfo() {
    // Copies the three fields of getColor(10) into a fresh result; because getColor depends only
    // on the clock, every caller within the same six-minute slot gets the same colour.
    TAData result = new TAData();
    
    TAData colorInfo = getColor(10);
    result.set("color", colorInfo.getString("color"));
    result.set("colorName", colorInfo.getString("colorName"));
    result.set("remSec", colorInfo.getInt("remSec"));

    if (logger.isDebugEnabled())
      logger.debug("COLOR INFO :: " + result.toString());

    return result;
  }

  private TAData getColor(int cnt) {
    // The two arrays are parallel, so code k goes with name k; every swap below is applied to both
    // lists with the same indices to keep that pairing.
    String[] colorCodeList10 = {"#434343","#5e6785","#5fb4ef","#6fd98f","#8848e9","#b78d52","#d4d4d4","#efa8f0","#f24c4c","#fce702"};
    String[] colorNameList10 = {"dark grey","slate blue","sky blue","green","purple","light brown","grey","light purple","red","yellow"};
    List<String> colorCodeList = new ArrayList<String>();
    List<String> colorNameList = new ArrayList<String>();
    
    // The lists are filled only when cnt is 10, the value getPreventColorInfo passes; the swap
    // indices below are reduced modulo cnt so they stay within 0..9.
    if(cnt==10){
       for ( String c : colorCodeList10 ) 
         colorCodeList.add(c); 
       for ( String c : colorNameList10 ) 
         colorNameList.add(c); 
    }   
    // The ten digits of the current hour seed the shuffle, so the colour order is fixed for the
    // whole hour and changes when the hour changes.
    String currentDateHour = DateFormatUtils.format(new Date(), "yyyyMMddHH");
    
    for(int x=0;x<10; x++) {
      // Each pass takes a pair of hour digits, multiplies both by x+1 and reduces them modulo cnt;
      // for example, digits 3 and 7 with x=1 give s1=6 and s2=4, so positions 6 and 4 are swapped.
      // Equal indices leave the lists unchanged.
      for(int i=0;i<10; i=i+2) {
        int s1 = (Integer.parseInt(currentDateHour.substring(i, i+1))*(x+1))%cnt;
        int s2 = (Integer.parseInt(currentDateHour.substring(i+1, i+2))*(x+1))%cnt;
        Collections.swap(colorCodeList, s1, s2);
        Collections.swap(colorNameList, s1, s2);
      }         
    }   
    String currentDateMinute = DateFormatUtils.format(new Date(), "mm");
    int m = Integer.parseInt(currentDateMinute);
    int idx = 0;
    // Splits the hour into cnt slots of 60/cnt minutes; with cnt 10 and minute 17, the first j
    // with 17 < (j+1)*6 is j=2, so idx 2 covers minutes 12 to 17, and minute 59 falls in j=9.
    for(int j=0; j<cnt;j++) {
      if(m<((j+1)*(60/cnt))){
        idx = j;
        break;
      }
    }
    TAData results = new TAData(false);
    results.set("color", colorCodeList.get(idx));
    results.set("colorName", colorNameList.get(idx));
    String currentDateTime = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
    
    // Builds the slot start as the hour string plus the zero-padded minute idx*6 plus "00", e.g.
    // "...HH" + "12" + "00" for idx 2, and subtracts DateUtil.getDatetimeDiff from that moment to
    // now from the slot length 60*6 = 360.
    long remSec = (60*(60/cnt))-DateUtil.getDatetimeDiff(currentDateHour+StringUtils.leftPad(String.valueOf(idx*(60/cnt)), 2, '0')+"00", currentDateTime);
    results.set("remSec", remSec); 
    
    
    return results;
  }  
  
  /**
   * OTP 일련번호 생성<br>
   * @return
   */
  public String createIsuSeqNo() {
    String isuSeqNo = "";
    
    String tempNo;
    TAData otpIsuInfo;
    do {
      UUID uuid = UUID.randomUUID();
      // A random UUID without its four hyphens leaves 32 hex characters, which are upper-cased to
      // form the candidate sequence number.
      tempNo = StringUtils.upperCase(StringUtils.remove(uuid.toString(), "-"));
      otpIsuInfo = null;
      
      // OTP일련번호 중복 체크
      try {
        // A row found under the candidate means the number is taken and the loop draws another; a
        // DB error ends the loop with C999 instead of retrying.
        otpIsuInfo = dao.select("main.selectOtpIsuInfo", tempNo);
      } catch (Exception e) {
        logger.error("An error occurred during DB processing.", e);
        throw new ComBizException("C999");
      }
    } while (otpIsuInfo != null);
    
    isuSeqNo = tempNo;
    
    return isuSeqNo;
  }
  
  /**
   * OTP 발급 정보 등록<br>
   * @param params
   * @return
   */
  @Transactional(rollbackFor = Exception.class)
  public String registOTPIsuInfo(TAData params) {
    // Draws a fresh code until no row matches it, then stores the issue record in the same
    // transaction; any exception rolls back the insert.
    String otp = "";
    
    List<TAData> otpIsuList;
    do {
      // OTP 중복 발급 체크
      otp = UUIDUtils.createRandomNumber(6);
      otpIsuList = new ArrayList<TAData>();
      
      try {
        TAData queryParams = new TAData();
        queryParams.set("OTP", otp);
        queryParams.set("INTV", OTP_INTERVAL_SEC);
    
        // The retry runs while main.selectOtpIsuListByOtp returns at least one row for this code
        // with INTV set to OTP_INTERVAL_SEC. checkOTPIsuInfo uses the same statement and interval,
        // so a new code does not coincide with another code that the lookup can still find.
        otpIsuList = dao.selectList("main.selectOtpIsuListByOtp", queryParams);
      } catch (Exception e) {
        logger.error("An error occurred during DB processing.", e);
        throw new ComBizException("C999");
      }
    } while (otpIsuList.size() >= 1);
    
    try {
      TAData queryParams = new TAData();
      // Request keys are renamed to column names here, e.g. "service" becomes SVC_CD; the HT and
      // H2 stored here are later read back by processOTPIsuInfo.
      queryParams.set("ISU_SEQ_NO", params.getString("isuSeqNo"));
      queryParams.set("FUNC_CD", params.getString("funcCd"));
      queryParams.set("APRV_DATA", params.getString("aprvData"));
      queryParams.set("OTP", otp);
      queryParams.set("ISU_DIV_CD", params.getString("isuDivCd"));
      queryParams.set("CNT_YN", params.getString("cntYn"));
      queryParams.set("SVC_CD", params.getString("service"));
      queryParams.set("HT", params.getString("ht"));
      queryParams.set("H2", params.getString("h2"));
      
      dao.insert("main.insertOtpIsuInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return otp;
  }  
  
  /**
   * OTP 발급된 정보 체크<br>
   * @param otp
   * @return
   */
  public TAData checkOTPIsuInfo(String otp) {
    // Uses the same lookup as registOTPIsuInfo but adds STAT_CD "0", so only codes that have not
    // been processed yet are matched; if several rows come back, the first is returned.
    List<TAData> otpIsuList = new ArrayList<TAData>();
    
    try {
      TAData queryParams = new TAData();
      queryParams.set("OTP", otp);
      queryParams.set("INTV", OTP_INTERVAL_SEC);
      queryParams.set("STAT_CD", "0");
      
      otpIsuList = dao.selectList("main.selectOtpIsuListByOtp", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    // No matching unused code within the interval is reported as MO01.
    if (otpIsuList.size() < 1) {
      logger.info("The requested OTP information is not issued .");
      throw new ComBizException("MO01");
    }
    
    return otpIsuList.get(0);
  }
  
  /**
   * OTP 처리, 사용된 OTP 처리<br>
   * <ol>
   *   <li>OTP 사용여부 확인</li>
   *   <li>적립개수 건수 확인</li>
   *   <li>OTP 처리(적립, 추가처리)</li>
   *   <li>OTP 처리결과 저장</li>
   * </ol>
   * @param params
   * @return
   */
  @Transactional(rollbackFor = Exception.class)
  public TAData processOTPIsuInfo(TAData params) {
    String isuSeqNo = params.getString("isuSeqNo");
    
    int accuCnt = 0;
    // getOTPIsuInfo throws MO01 when the row is missing, so otpIsuInfo is non-null from here on.
    TAData otpIsuInfo = getOTPIsuInfo(isuSeqNo);
    
    // OTP 사용여부 확인
    if (!StringUtils.equals(otpIsuInfo.getString("STAT_CD"), "0")) {
      logger.info("이미 완료된 OTP입니다. OTP : [" + isuSeqNo + "]");
      throw new ComBizException("MO02");
    }
    
    // 적립 건수 확인(20개 초과를 허용 안함)
    String funcCd = otpIsuInfo.getString("FUNC_CD");
    // Whether counting applies comes from the stored issue row, not the request; only then is
    // accuCnt read from the request and rejected above 20 with MO03, otherwise it is forced to 1.
    if (StringUtils.equals(otpIsuInfo.getString("CNT_YN"), "Y")) {
      accuCnt = params.getInt("accuCnt");
      if (accuCnt > 20) {
        logger.error("적립개수 20개 초과. OTP : [" + isuSeqNo + "]. 개수 : [" + accuCnt + "]");
        throw new ComBizException("MO03");
      }
    }
    else {
      accuCnt = 1;
    }
    
    // OTP 처리(적립, 추가처리)
    String statCd = "1"; // 상태코드 : 1(사용), 9(사용오류)
    // These defaults stand when the function code starts with X: no remote processing happens, yet
    // the code is still marked used with result 0000.
    String resCd = "0000";
    String resMsg = "";
    if (!StringUtils.startsWith(funcCd, "X")) {
    
      // otpProcessResult catches processing failures and turns them into status 9, so the status
      // update below still runs; HT and H2 come from the stored row, not the request.
      TAData otpProcessResults = otpProcessResult(otpIsuInfo, accuCnt, params.getString("mngId"), otpIsuInfo.getString("HT"), otpIsuInfo.getString("H2"));
      statCd = otpProcessResults.getString("statCd");
      resCd = otpProcessResults.getString("resCd");
      resMsg = otpProcessResults.getString("resMsg");
    }
    
    // OTP 처리결과 저장(상태코드)
    try {
      TAData queryParams = new TAData();
      queryParams.set("ISU_SEQ_NO", isuSeqNo);
      queryParams.set("STAT_CD", statCd);
      
      // The status becomes 1 or 9, no longer "0", so a second call for the same sequence number
      // fails the MO02 check above.
      dao.update("main.updateOtpIsuInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    // 발급정보 결과
    TAData results = new TAData(false);
    // Only the result code and message go back to the caller; the status code is persisted but not
    // returned.
    results.set("resCd", resCd);
    results.set("resMsg", resMsg);
    
    return results;
  }
  
  private TAData otpProcessResult(TAData otpIsuInfo, int accuCnt, String mngId, String ht, String h2) {
    // Wraps otpProcess: on success it reports status 1 and code 0000, a ComBizException keeps its
    // own code and message with status 9, and any other exception becomes E999 with a fixed
    // message.
    String resCd = "0000";
    String resMsg = "";
    
    // 상태코드 : 1(사용), 9(사용오류)
    String statCd = "1";
    
    try {
      otpProcess(otpIsuInfo, accuCnt, mngId, ht, h2);
    } catch (ComBizException e) {
      statCd = "9";
      resCd = e.getErrorCode();
      resMsg = e.getMessage();
    } catch (Exception e) {
      logger.error("", e);
      statCd = "9";
      resCd = "E999";
      resMsg = "Internal Server Error. Please try again.";
    }
    
    // 발급정보 결과
    TAData results = new TAData(false);
    results.set("statCd", statCd);
    results.set("resCd", resCd);
    results.set("resMsg", resMsg);
    
    return results;
  }
  
  /**
   * OTP 처리(적립, 추가처리)<br>
   * @param otpIsuInfo
   * @param mngId
   */
  private void otpProcess(TAData otpIsuInfo, int accuCnt, String mngId, String ht, String h2) {
    // Makes up to two PUT calls, first to an external service URL and then to a function URL; the
    // function code decides which of them run.
    String externalServiceCode = "";
    String externalUrl = "";
    String functionCode = "";
    String funcCd = otpIsuInfo.getString("FUNC_CD");
    String platformServiceCode = otpIsuInfo.getString("SVC_CD");    
    
    // For SPFCM the platform service code used in the external-service lookup is replaced by S0000
    // instead of the stored SVC_CD.
    if (StringUtils.equals(funcCd, "SPFCM")) {
      platformServiceCode = "S0000";
    }
    
    // Codes starting with F or C skip the external lookup and use only the second call, with the
    // code itself as the function code.
    if (StringUtils.startsWith(funcCd, "F") || StringUtils.startsWith(funcCd, "C")) {
      functionCode = funcCd;
    }
    else {
      // 서비스별 인증 URL
      TAData externalServiceInfo = getExternalServiceInfo(funcCd, platformServiceCode);
      // An unknown external service stops processing with FC01 before any remote call is made.
      if (externalServiceInfo == null) {
        logger.error("The external service Infomation is not existed. [" + funcCd + "]");
        throw new ComBizException("FC01");
      }
      
      externalServiceCode = funcCd;
      externalUrl = externalServiceInfo.getString("FUNC_OTP_URL");
      
      // PF_FUNC_CD is optional; when it is set, the function URL call also runs after the external
      // one.
      if (StringUtils.isNotBlank(externalServiceInfo.getString("PF_FUNC_CD")))
        functionCode = externalServiceInfo.getString("PF_FUNC_CD");
    }
    
    if (StringUtils.isNotBlank(externalServiceCode)) {
      Map<String, Object> httpParams = new HashMap<String, Object>();
      httpParams.put("merchant", otpIsuInfo.getString("MCNT_ID"));
      httpParams.put("merchantName", otpIsuInfo.getString("MCNT_NM"));
      httpParams.put("manager", mngId);
      
      String aprvData = otpIsuInfo.getString("APRV_DATA");
      // 거래번호 제외(,이하 : 실제 매장단말 요청 정보)
      int idx = StringUtils.indexOf(aprvData, ",");
      // Drops everything up to the first comma, e.g. "T9,1,A" becomes "1,A"; with no comma,
      // indexOf gives -1 and substring(0) keeps the whole string.
      aprvData = StringUtils.substring(aprvData, idx + 1);
      httpParams.put("aprvData", aprvData);
      
      httpParams.put("accuCnt", accuCnt);
      
      // 요청 클라이언트 ID는 MNG 고정
      Communicater.communicateServer(externalUrl, HttpMethod.PUT, httpParams,  commonService.getClientInfoByFunction("MNG"));
    }
    
    // APP2APP 방식 포인트 추가처리
    if (StringUtils.isNotBlank(functionCode)) {
      // The second call sends the full, unstripped APRV_DATA plus ht and h2; it runs after the
      // external call, so a failure there means this call is never sent.
      Map<String, Object> httpParams = new HashMap<String, Object>();
      httpParams.put("merchant", otpIsuInfo.getString("MCNT_ID"));
      httpParams.put("merchantName", otpIsuInfo.getString("MCNT_NM"));
      httpParams.put("manager", mngId);
      httpParams.put("aprvData", otpIsuInfo.getString("APRV_DATA"));
      httpParams.put("accuCnt", accuCnt);
      httpParams.put("ht", ht);
      httpParams.put("h2", h2);
      
      // 요청 클라이언트 ID는 MNG 고정
      Communicater.communicateServer(getFunctionURL(functionCode), HttpMethod.PUT, httpParams, commonService.getClientInfoByFunction("MNG"));
    }
  }
  
  /**
   * 스탬프 처리(적립, 추가처리)<br>
   * <ol>
   *   <li>제휴서비스의 아이콘 스탬프 사용여부 확인</li>
   *   <li>스탬프 처리 테이블에서 유효 스탬프인지 확인</li>
   *   <li>스탬프 처리 테이블에서 타 매장에서 등록된것인지는 확인(거래 정보에 매장ID가 있을 경우만)</li>
   *   <li>적립개수 건수 확인</li>
   *   <li>적립, 추가처리</li>
   *   <li>OTP테이블에 스탬프 적립 처리</li>
   * </ol>
   * @param params 서비스 실행 파라미터
   * @param service 서비스 식별정보
   * @return 스탬프가 등록된 매장ID
   */
  @Transactional(rollbackFor = Exception.class)
  public String processStamp(TAData params, TAData service) {
    // Checks the stamp and its store, runs the accrual and writes a completed issue row; any
    // exception rolls back the DB writes, but a remote call already sent is not undone.
    String stampNo = params.getString("stampNo");
    String aprvData = params.getString("aprvData");     
    
    // 적립 건수 확인(20개 초과 허용 안함)
    int accuCnt = 1;
    // Here the counting flag comes from the request, and accuCnt above 20 is rejected with MO03,
    // as in the other processing methods.
    if (StringUtils.equals(params.getString("cntYn"), "Y")) {
      accuCnt = params.getInt("accuCnt");
      if (accuCnt > 20) {
        logger.error("적립개수 20개 초과. STAMP : [" + stampNo + "]. 개수 : [" + accuCnt + "]");
        throw new ComBizException("MO03");
      }
    }
    
    // 제휴서비스의 아이콘 스탬프 사용 확인
    TAData iconStampInfo = null;
    try {
      // The service, function code and issue division code (as ACT_CD) must match an icon stamp
      // setting; a null or empty result gives MO05.
      TAData queryParams = new TAData(false);
      queryParams.set("SVC_CD", service.getString("service"));
      queryParams.set("FUNC_CD", params.getString("funcCd"));
      queryParams.set("ACT_CD", params.getString("isuDivCd"));
      
      iconStampInfo = dao.select("main.selectIconStampInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    if (iconStampInfo == null || iconStampInfo.isEmpty()) {
      throw new ComBizException("MO05");
    }
    
    // 스탬프 처리 테이블에서 유효 스탬프인지 확인
    TAData mcntStampInfo = null;
    try {
      // The stamp must exist in the stamp table; its MCNT_ID becomes the store this method returns
      // and checks against.
      mcntStampInfo = dao.select("main.selectMcntStampInfo", stampNo);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    if (mcntStampInfo == null || mcntStampInfo.isEmpty()) {
      logger.error("등록되지 않은 스탬프(또는 상태가 비정상). [" + stampNo + "]");
      throw new ComBizException("MO04");
    }
    
    String mcntId = mcntStampInfo.getString("MCNT_ID");
    
    // 타 매장에서 등록한 스탬프를 사용여부 검증
    // 거래 데이터에서 매장id와 스탬프에 등록된 매장id가 달라서는 안됨
    if (StringUtils.equals(params.getString("funcCd"), "FSR")) {
      
      // For FSR, when the approval data has more than four fields and field 1 is "1", field 4 is a
      // store ID that must match the stamp's store unless it is blank or "0". For "T1,1,x,y,M100"
      // it is M100. StringUtils.split merges adjacent commas, so an empty field shifts the later
      // ones.
      String[] fields = StringUtils.split(aprvData, ",");
      if (fields.length > 4 && StringUtils.equals(fields[1], "1")) {
        
        String inputMerchantId = fields[4];
        if (StringUtils.isNotBlank(inputMerchantId) && !StringUtils.equals(inputMerchantId, "0")) {
          if (!StringUtils.equals(mcntId, inputMerchantId)) {
            logger.error("Invalid stamp no. [" + inputMerchantId +"][" + stampNo + "][" + mcntId + "]");
            throw new ComBizException("A002");
          }
        }
      }
    }
    
    // Function codes starting with X skip the remote accrual and only record the issue row.
    if (!StringUtils.startsWith(params.getString("funcCd"), "X")) {
      // 적립 처리
      try {
        TAData otpIsuInfo = new TAData(false);
        otpIsuInfo.set("FUNC_CD", params.getString("funcCd"));
        otpIsuInfo.set("APRV_DATA", aprvData);
        otpIsuInfo.set("MCNT_ID", mcntId);
        otpIsuInfo.set("MCNT_NM", mcntStampInfo.getString("MCNT_NM"));
        otpIsuInfo.set("SVC_CD", service.getString("service"));
        
        otpProcess(otpIsuInfo, accuCnt, params.getString("mngId"), params.getString("ht"), params.getString("h2"));
      } catch (ComBizException e) {
        // Business errors pass through unchanged so the caller sees their code; any other failure
        // is reported as E999.
        throw e;
      } catch (Exception e) {
        throw new ComBizException("E999");
      }
    }
    
    // The sequence number is created only after processing succeeds, so a failed accrual leaves no
    // issue row.
    String isuSeqNo = createIsuSeqNo();
    
    try {
      TAData otpIsuInfo = new TAData(false);
      otpIsuInfo.set("ISU_SEQ_NO", isuSeqNo);
      otpIsuInfo.set("FUNC_CD", params.getString("funcCd"));
      
      // Non-F codes lose the leading token before it is recorded; the copy sent to otpProcess
      // above was not stripped.
      if (!StringUtils.startsWith(params.getString("funcCd"), "F")) {
        int idx = StringUtils.indexOf(aprvData, ",");
        aprvData = StringUtils.substring(aprvData, idx + 1);
      }
      // The stamp number is appended to the approval data, and the literal "SN" in the OTP column
      // marks the row as a stamp use instead of a numeric code.
      otpIsuInfo.set("APRV_DATA", aprvData + "," + stampNo);   
      otpIsuInfo.set("OTP", "SN");  // 스탬프
      otpIsuInfo.set("ISU_DIV_CD", params.getString("isuDivCd"));
      otpIsuInfo.set("CNT_YN", params.getString("cntYn"));
      otpIsuInfo.set("SVC_CD", service.getString("service"));
      
      // OTP 발급정보 추가
      dao.insert("main.insertOtpIsuInfo", otpIsuInfo);
      
      // 적립된 매장정보 추가
      otpIsuInfo.set("MCNT_ID", mcntId);
      // Insert, then store assignment with a blank manager, then status 1: the same three steps
      // the random-number methods use, all within this transaction.
      otpIsuInfo.set("MNG_ID", "");
      
      dao.update("main.updateOtpIsuInfoForMerchant", otpIsuInfo);

      // 사용 완료 처리
      otpIsuInfo.set("STAT_CD", "1");
      
      dao.update("main.updateOtpIsuInfo", otpIsuInfo);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return mcntId;
  }
  
  /**
   * Retrieve URL by function code<br>
   * @param funcCd
   * @return
   */
  private String getFunctionURL(String funcCd) {
    // Any function code without a row is reported as FC01; otherwise the stored FUNC_OTP_URL is
    // returned for the second call in otpProcess.
    TAData funcInfo = null;
    try {
      TAData queryParams = new TAData();
      queryParams.set("FUNC_CD", funcCd);
      
      funcInfo = dao.select("main.selectFuncInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    if (funcInfo == null) {
      logger.error("The function Infomation is not existed");
      throw new ComBizException("FC01");
    }
    
    return funcInfo.getString("FUNC_OTP_URL");
  }
  
  /**
   * Retrieve external service information<br>
   * @param serviceCode(FUNC_CD)
   * @param platformServiceCode(SVC_CD)
   * @return
   */
  private TAData getExternalServiceInfo(String serviceCode, String platformServiceCode) {
    // The first argument is bound to SVC_CD and the platform code to PF_SVC_CD; no row returns
    // null, which otpProcess turns into FC01.
    TAData externalServiceInfo = null;
    try {
      TAData queryParams = new TAData();
      queryParams.set("SVC_CD", serviceCode);
      queryParams.set("PF_SVC_CD", platformServiceCode);
      
      externalServiceInfo = dao.select("main.selectExternalServiceInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return externalServiceInfo;
  }
  
  /**
   * Retrieve the issued OTP information<br>
   * @param isuSeqNo
   * @return
   */
  public TAData getOTPIsuInfo(String isuSeqNo) {
    // Loads the issue row by sequence number and reports a missing row as MO01, so callers never
    // receive null.
    TAData otpIsuInfo = null;
    
    try {
      otpIsuInfo = dao.select("main.selectOtpIsuInfo", isuSeqNo);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    if (otpIsuInfo == null) {
      logger.info("The requested OTP information is not issued .");
      throw new ComBizException("MO01");
    }
    
    return otpIsuInfo;
  }
  
  /**
   * OTP 발급정보에 매장, 단말기 등록
   * @param isuSeqNo
   * @param merchant
   * @param managerId
   */
  @Transactional(rollbackFor = Exception.class)
  public void updateOTPIsuMerchant(String isuSeqNo, String merchant, String managerId) {
    // Sets only the store and manager on the issue row; the status code is left unchanged.
    try {
      TAData queryParams = new TAData();
      queryParams.set("ISU_SEQ_NO", isuSeqNo);
      queryParams.set("MCNT_ID", merchant);
      queryParams.set("MNG_ID", managerId);
      
      dao.update("main.updateOtpIsuInfoForMerchant", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
  }
  
  /**
   * OTP 발급정보에 매장, 단말기 등록(스탬프 등록에 의한 사용)<br>
   * @param isuSeqNo
   * @param merchant
   */
  @Transactional(rollbackFor = Exception.class)
  public void updateOTPIsuMerchantLite(String isuSeqNo, String merchant) {
    // Sets the store and then marks the row used; both updates share one transaction, so if the
    // status update fails the store assignment is rolled back too.
    try {
      TAData queryParams = new TAData();
      queryParams.set("ISU_SEQ_NO", isuSeqNo);
      queryParams.set("MCNT_ID", merchant);
      
      dao.update("main.updateOtpIsuInfoForMerchant", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    // 상태 갱신(사용 완료로) 
    try {
      TAData queryParams = new TAData();
      queryParams.set("ISU_SEQ_NO", isuSeqNo);
      queryParams.set("STAT_CD", "1");
      
      dao.update("main.updateOtpIsuInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
  }
  
  /**
   * Brand 코드로 외부 서비스 정보 조회<br>
   * @param brandCode
   * @return
   */
  public TAData getExternalServiceInfoByBrand(String brandCode) {
    // Can return null when no service matches the brand, and callers must handle that.
    TAData externalServiceInfo = null;
    try {
      TAData queryParams = new TAData();
      queryParams.set("BRND_ID", brandCode);
      
      externalServiceInfo = dao.select("main.selectExternalServiceInfoByBrand", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return externalServiceInfo;
  }  
  
  /**
   * 매장의 스탬프 등록여부 확인
   * @param merchant
   * @return
   */
  public int getStampCount(String merchant, String service, String function) {
    try {
      TAData queryParams = new TAData(false);
      queryParams.set("MCNT_ID", merchant);
      queryParams.set("SVC_CD", service);
      queryParams.set("FUNC_CD", function);
      
      // 매장기능에서 스탬프 등록여부를 확인
      if (StringUtils.equals(function, "FSC") || StringUtils.equals(function, "FSR") || StringUtils.equals(function, "FRT")) {
        // FSC, FSR and FRT count stamps registered on the store's function; every other code
        // counts stamps registered on the store itself.
        return dao.selectInt("main.selectStoreFunctionStampCount", queryParams);
      }
      else {
        return dao.selectInt("main.selectStoreStampCount", queryParams);
      }
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
  }
  
  /**
   * 스탬프카드 정보로 매장을 확인하고,
   * 해당 매장기능에서 스탬프를 확인
   * @param params funcCd, funcKey, service
   */
  @Transactional(rollbackFor = Exception.class)
  public void checkStampCardStamp(TAData params) {
    // Resolves the store from the stamp card's function key and requires that store to have a
    // stamp registered for the function.
    String funcCd = params.getString("funcCd");
    String funcKey = params.getString("funcKey");
    
    String storeId = "";
    
    TAData stampCardInfo = null;
    try {
      TAData queryParams = new TAData(false);
      queryParams.set("SVC_CD", params.getString("service"));
      queryParams.set("FUNC_KEY", funcKey);
      
      stampCardInfo = dao.select("card.selectStampCardInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    // 스탬프카드 기능의 연동기능 존재 여부
    if (stampCardInfo != null && StringUtils.equals(stampCardInfo.getString("INTEG_OP_YN"), "N")) {
      // The check runs only when a card is found and INTEG_OP_YN is "N"; with no card or any other
      // flag the method returns without checking.
      storeId = stampCardInfo.getString("MCNT_ID");
      // 매장기능에서 스탬프 등록여부를 확인
      int stampCount = getStampCount(storeId, params.getString("service"), funcCd);
      if (stampCount < 1) {
        logger.info("No registered stamp. [" + storeId + "][" + params.getString("service") + "][" + funcCd + "]");
        // 해당 매장단말에서 스탬프 미등록
        throw new ComBizException("MG02");
      }
    }
  }
  
  /**
   * 고객 난수좌표 처리
   * @param params service, id(고객UUID)
   * @return 난수좌표
   */
  @Transactional(rollbackFor = Exception.class)
  public String getCoordinate(TAData params) {
    String coordinate = null;
    
    try {
      // 기 생성된 난수좌표가 있는지 확인
      TAData queryParams = new TAData();
      queryParams.set("SVC_CD", params.getString("service"));
      queryParams.set("CUST_ID", params.getString("id"));
      TAData custRntInfo = dao.select("main.selectCustRntInfo", queryParams);
      // An existing non-blank coordinate is reused, so repeated calls return the same value until
      // processRandomNumberTable clears it.
      if (custRntInfo != null && StringUtils.isNotBlank(custRntInfo.getString("RNT_COOR"))) {
        coordinate = custRntInfo.getString("RNT_COOR");
      }
      
      // 난수좌표 생성
      if (StringUtils.isBlank(coordinate)) {
        SecureRandom rd = new SecureRandom();
        // nextInt(SC_MAX_CNT) yields 0..34, and the next line raises 0 to 1 before the value is
        // stored.
        int rdn = rd.nextInt(SC_MAX_CNT); 
        if(rdn<=0) {rdn=1;} else if(rdn>SC_MAX_CNT){rdn=SC_MAX_CNT;} 
        coordinate = String.valueOf(rdn); // 1~34
        
        // 난수좌표 저장
        queryParams.set("RNT_COOR", coordinate);
        // The registration time is stored as epoch milliseconds in string form.
        queryParams.set("RNT_COOR_REG_DTTM", String.valueOf(System.currentTimeMillis()));
        
        dao.insert("main.insertCustRntInfo", queryParams);
      }
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return coordinate;
  }
  
  /**
   * 매장기능 정보 조회<br>
   * @param svcCd 서비스코드
   * @param funcCd 기능코드
   * @param funcKey 기능키값
   * @return TAData MCNT_ID(기능키로 조회한 매장ID)
   */
  public TAData getStoreFunctionInfo(String svcCd, String funcCd, String funcKey) {
    // Looks up the store function row for a service, function code and key; it returns null when
    // none matches, which processRandomNumberTable uses to choose its path.
    TAData storeFunctionInfo = null;
    
    try {
      TAData queryParams = new TAData(false);
      queryParams.set("SVC_CD", svcCd);
      queryParams.set("FUNC_CD", funcCd);
      queryParams.set("FUNC_KEY", funcKey);
      
      storeFunctionInfo = dao.select("main.selectMcntFuncInfo", queryParams);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return storeFunctionInfo;
  }
  
  /**
   * 매장정보 조회<br>
   * @param storeId 매장ID
   * @return TAData 매장정보
   */
  public TAData getStoreInfo(String storeId) {
    TAData storeInfo = null;
    
    try {
      // Looks up a store by ID; it can return null, and processRandomNumberTable reports that as
      // RN08.
      storeInfo = dao.select("main.selectMcntInfo", storeId);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return storeInfo;
  }
  
  /**
   * 난수표 처리(매장기능)
   * <ol>
   *   <li>고객 난수 좌표 확인, 고객 난수번호 대상 매장 확인</li>
   *   <li>스탬프의 경우 스탬프 등록 확인</li>
   *   <li>거래정보에 실제 매장번호가 있으면 일치 확인</li>
   *   <li>적립, 추가처리</li>
   *   <li>OTP테이블에 포인트 적립 처리</li>
   * </ol>
   * @param params
   * @return
   */
  public String processRandomNumberTable(TAData params) {
    // Checks the customer's stored coordinate and the number read from a store's card table,
    // resolves exactly one store, then accrues, records the issue row and clears the coordinate.
    String funcCd = params.getString("funcCd");
    String funcKey = params.getString("funcKey");
    String randomNo = params.getString("randomNo");
    String inputCoordinate = params.getString("coordinate");
    String aprvData = params.getString("aprvData");
    
    // 적립 건수 확인(20개 초과 허용 안함)
    String cntYn = params.getString("cntYn");
    int accuCnt = 1;
    if (StringUtils.equals(cntYn, "Y")) {
      accuCnt = params.getInt("accuCnt");
      if (accuCnt > 20) {
        logger.error("적립개수 20개 초과. 개수 : [" + accuCnt + "]");
        throw new ComBizException("MO03");
      }
    }
    
    // 고객 난수 좌표 확인, 고객 난수번호 대상 매장 확인
    List<TAData> storeList = null;
    
    String rntNo = null;
    TAData queryParams = new TAData();
    queryParams.set("SVC_CD", params.getString("service"));
    queryParams.set("CUST_ID", params.getString("id"));
    // The coordinate must have been stored beforehand by getCoordinate; a missing row or blank
    // value gives RN02.
    TAData custRntInfo = dao.select("main.selectCustRntInfo", queryParams);
    if (custRntInfo == null || StringUtils.isBlank(custRntInfo.getString("RNT_COOR"))) {
      logger.error("No random nubmer coordinate. [" + params.getString("service") + "][" + params.getString("id") + "]");
      throw new ComBizException("RN02");
    }
    else {
      if (!StringUtils.isNumeric(custRntInfo.getString("RNT_COOR"))) {
        logger.error("난수좌표가 정확하지 않음. [" + params.getString("service") + "][" + params.getString("id") + "][" + custRntInfo.getString("RNT_COOR") + "]");
        throw new ComBizException("RN03");
      }
      else {
        // The range 1..SC_MAX_CNT matters because the coordinate is used as index coordinate-1
        // into the 35-cell card table.
        if (custRntInfo.getInt("RNT_COOR") < 1 || custRntInfo.getInt("RNT_COOR") > SC_MAX_CNT) {
          logger.error("난수좌표가 정확하지 않음. [" + params.getString("service") + "][" + params.getString("id") + "][" + custRntInfo.getString("RNT_COOR") + "]");
          throw new ComBizException("RN03");
        }
        else {
          // 매장에서 입력한 난수좌표와, 고객의 난수좌표 비교
          if (!StringUtils.equals(inputCoordinate, custRntInfo.getString("RNT_COOR"))) {
            // The comparison is on strings, so an input of "07" does not match a stored "7".
            logger.error("난수좌표가 일치하지 않음. [" + params.getString("service") + "][" + params.getString("id") + "][" + custRntInfo.getString("RNT_COOR") + "]");
            throw new ComBizException("RN04");
          }
          else {
            // When true, the store is found from the request's rntNo; the FSC branch below can
            // instead fix the store from the function key.
            boolean rntNoInput = true;
            
            // 스탬프카드의 경우, 스탬프카드 기능에 난수표 연계되어 있는지 확인
            TAData storeInfo = null;
            // For FSC with a store function row for the key, that store is used directly, and it
            // must exist and have an RNT_NO, otherwise RN08.
            if (StringUtils.equals(funcCd, "FSC")) {
              TAData storeFuncInfo = getStoreFunctionInfo(params.getString("service"), funcCd, funcKey);
              if (storeFuncInfo != null) {
                rntNoInput = false;
                // 영구번호 조회
                storeInfo = getStoreInfo(storeFuncInfo.getString("MCNT_ID"));
                if (storeInfo == null || storeInfo.isEmpty()) {
                  logger.error("난수표를 이용하지 않는 매장. [" + funcKey + "][" + storeFuncInfo.getString("MCNT_ID") + "]");
                  throw new ComBizException("RN08");
                }
                else {
                  if (StringUtils.isBlank(storeInfo.getString("RNT_NO"))) {
                    logger.error("난수표가 발급되지 않은 매장. [" + funcKey + "][" + storeFuncInfo.getString("MCNT_ID") + "]");
                    throw new ComBizException("RN08");
                  }
                }
              }
            }
            
            if (rntNoInput == true) {
              rntNo = params.getString("rntNo");
              if (StringUtils.isBlank(rntNo)) {
                logger.error("rntNo is required.");
                throw new ComBizException("RN01");
              }
              
              // 매장정보 조회(POST_FIX4로 조회)
              try {
                TAData tmp = new TAData(false);
                tmp.set("POST_FIX4", rntNo);
                tmp.set("SVC_CD", params.getString("service"));
                // Several stores can share the same POST_FIX4, so the list is narrowed below by
                // comparing each store's card cell.
                storeList = dao.selectList("main.selectRntMcntList", tmp);
              } catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
              }
              if (storeList == null || storeList.size() == 0) {
                logger.error("No store. [" + funcCd + "][" + funcKey + "][" + rntNo + "]");
                throw new ComBizException("RN05");
              }
              
              Iterator<TAData> iter = storeList.iterator();
              while (iter.hasNext()) {
                TAData info = iter.next();
                
                // 매장의 난수표를 생성하여, 고객 난수좌표의 난수와 비교하여 일치여부 확인
                List<String> sct = makeCardTable(StringUtils.substring(info.getString("RNT_NO"),0,1), info.getString("RNT_NO"));
                int coordinate = custRntInfo.getInt("RNT_COOR");
                // Rebuilds each candidate's card from its RNT_NO and drops the store if the cell
                // at the customer's coordinate differs from randomNo; coordinate 1 reads the first
                // cell.
                if (!StringUtils.equals(randomNo, sct.get(coordinate-1))) {
                  iter.remove();
                }
              }
              if (storeList.size() == 0) {
                logger.error("난수번호가 일치하지 않음(매장없음). [" + params.getString("service") + "][" + params.getString("id") + "][" + rntNo + "][" + randomNo + "]");
                throw new ComBizException("RN06");
              }
              // After filtering, exactly one store must remain: none gives RN06 and more than one
              // gives RN07.
              if (storeList.size() > 1) {
                logger.error("중복되는 매장이 있음. [" + params.getString("service") + "][" + params.getString("id") + "][" + rntNo + "][" + randomNo + "][" + storeList.size() + "]");
                throw new ComBizException("RN07");
              }
              
              storeInfo = storeList.get(0);
            }
            else {
              // 난수번호 일치 여부 확인
              List<String> sct = makeCardTable(StringUtils.substring(storeInfo.getString("RNT_NO"),0,1), storeInfo.getString("RNT_NO"));
              // On the fixed-store path, the same card-cell comparison decides the match, and a
              // mismatch gives RN06.
              int coordinate = custRntInfo.getInt("RNT_COOR");
              if (!StringUtils.equals(randomNo, sct.get(coordinate-1))) {
                logger.error("난수번호가 일치하지 않음. [" + params.getString("service") + "][" + params.getString("id") + "][" + storeInfo.getString("MCNT_ID") + "][" + storeInfo.getString("RNT_NO") + "][" + randomNo + "]");
                throw new ComBizException("RN06");
              }
            }
            
            // For codes starting with F, the resolved store must have a stamp registered for this
            // function, otherwise MG02.
            if (StringUtils.startsWith(funcCd, "F")) {
              // 매장의 스탬프 등록여부를 확인
              int stampCount = getStampCount(storeInfo.getString("MCNT_ID"), params.getString("service"), funcCd);
              if (stampCount < 1) {
                logger.info("No registered stamp. [" + storeInfo.getString("MCNT_ID") + "][" + params.getString("service") + "][" + funcCd + "]");
                throw new ComBizException("MG02");
              }
            }
            
            // 거래 데이터에 매장번호 처리
            // 거래 데이터에서 매장id와 스탬프에 등록된 매장id가 달라서는 안됨
            String[] fields = StringUtils.split(aprvData, ",");
            // The same FSR store cross-check as in processStamp, now against the store resolved
            // from the card.
            if (StringUtils.equals(funcCd, "FSR")) {
              if (fields.length > 4 && StringUtils.equals(fields[1], "1")) {
                String inputMerchantId = fields[4];
                if (StringUtils.isNotBlank(inputMerchantId) && !StringUtils.equals(inputMerchantId, "0")) {
                  if (!StringUtils.equals(storeInfo.getString("MCNT_ID"), inputMerchantId)) {
                    logger.error("Invalid stamp no. [" + inputMerchantId + "][" + storeInfo.getString("MCNT_ID") + "]");
                    throw new ComBizException("A002");
                  }
                }
              }
            }
            
            // 기능처리
            if (!StringUtils.startsWith(funcCd, "X")) {
              // Non-F codes are stripped here before otpProcess, and X codes, which skip this
              // block, are stripped before recording; every code except F-prefixed ones ends up
              // stripped exactly once.
              if (!StringUtils.startsWith(params.getString("funcCd"), "F")) {
                int idx = StringUtils.indexOf(aprvData, ",");
                aprvData = StringUtils.substring(aprvData, idx + 1);
              }
              
              // 적립 처리
              try {
                TAData otpIsuInfo = new TAData(false);
                otpIsuInfo.set("FUNC_CD", funcCd);
                otpIsuInfo.set("APRV_DATA", aprvData);
                otpIsuInfo.set("MCNT_ID", storeInfo.getString("MCNT_ID"));
                otpIsuInfo.set("MCNT_NM", storeInfo.getString("MCNT_NM"));
                otpIsuInfo.set("SVC_CD", params.getString("service"));
                
                otpProcess(otpIsuInfo, accuCnt, params.getString("mngId"), params.getString("ht"), params.getString("h2"));
              } catch (ComBizException e) {
                throw e;
              } catch (Exception e) {
                throw new ComBizException("E999");
              }
            }
            
            // The sequence number is drawn only after the accrual succeeded, so a failure leaves
            // no issue row.
            String isuSeqNo = createIsuSeqNo();
            
            try {
              TAData otpIsuInfo = new TAData(false);
              otpIsuInfo.set("ISU_SEQ_NO", isuSeqNo);
              otpIsuInfo.set("FUNC_CD", params.getString("funcCd"));
              if (StringUtils.startsWith(funcCd, "X")) {
                int idx = StringUtils.indexOf(aprvData, ",");
                aprvData = StringUtils.substring(aprvData, idx + 1);
              }
              // The store's RNT_NO is appended to the approval data, and "RN" in the OTP column
              // marks this as a random-number-table use.
              otpIsuInfo.set("APRV_DATA", aprvData + "," + storeInfo.getString("RNT_NO"));   
              otpIsuInfo.set("OTP", "RN");  // 난수표
              otpIsuInfo.set("ISU_DIV_CD", params.getString("isuDivCd"));
              otpIsuInfo.set("CNT_YN", params.getString("cntYn"));
              otpIsuInfo.set("SVC_CD", params.getString("service"));
              
              // OTP 발급정보 추가
              dao.insert("main.insertOtpIsuInfo", otpIsuInfo);
              
              // 적립된 매장정보 추가
              otpIsuInfo.set("MCNT_ID", storeInfo.getString("MCNT_ID"));
              otpIsuInfo.set("MNG_ID", "");
              
              dao.update("main.updateOtpIsuInfoForMerchant", otpIsuInfo);

              // 사용 완료 처리
              otpIsuInfo.set("STAT_CD", "1");
              
              dao.update("main.updateOtpIsuInfo", otpIsuInfo);
            } catch (Exception e) {
              logger.error("An error occurred during DB processing.", e);
              throw new ComBizException("C999");
            }
            
            try {
              // 난수좌표 삭제(RNT_COOR를 공백으로, 난수좌표등록일시 공백으로 변경하고 INSERT)
              custRntInfo.set("RNT_COOR", "");
              custRntInfo.set("RNT_COOR_REG_DTTM", "");
              
              // Stores the customer row with a blank coordinate and date, so the same coordinate
              // cannot be replayed; the next attempt fails with RN02 until getCoordinate issues a
              // new one.
              dao.insert("main.insertCustRntInfo", custRntInfo);
            } catch (Exception e) {
              logger.error("An error occurred during DB processing.", e);
              throw new ComBizException("C999");
            }
            
            return storeInfo.getString("MCNT_ID");
          }
        }
      }
    }
  }
  
  /**
   * 카드 테이블 생성
   * @return
   */
  private List<String> makeCardTable(String prefix, String scn) {
    // Builds a 35-cell card from the store's RNT_NO, which is the HMAC key; its first character is
    // the prefix of the four messages.
    List<String> step1 = new ArrayList<String>();
    
    for (int i=0;i<4;i++) {
      // With prefix "A" the messages are "A01" to "A04"; each yields 32 three-character values,
      // giving 128 in total.
      String info =  prefix + "0" + (i+1);
      List<String> list = makeSecretCardTable(info, scn);
      for (String sc : list) {
        step1.add(sc);
      }
    }
    
    List<String> sct = new ArrayList<String>();
    // Pairs the values two at a time for j = 0, 2, ... 68, producing SC_MAX_CNT cells from the
    // first 70 values.
    for (int j = 0; j < SC_MAX_CNT * 2; j+=2) {
      String sc = null;
      if (SC_NO_SIZE == 4) {
        // Drops the first character of each value and joins the two, e.g. "123" and "045" become
        // "2345".
        sc = StringUtils.substring(step1.get(j), 1) + StringUtils.substring(step1.get(j+1), 1);
      }
      else {
        sc = step1.get(j) + " " + step1.get(j+1);
      }
      sct.add(sc);
    }
    
    return sct;
  }
  
  /**
   * 카드 비밀번호 생성<br>
   * @param info
   * @param scn
   * @return
   */
  private List<String> makeSecretCardTable(String info, String scn) {
    List<String> sct = new ArrayList<String>();
    try {
      Mac hmacsha256 = Mac.getInstance("HmacSHA256");
      // The key is the bytes of scn in the platform default charset, and the HMAC runs over the
      // bytes of info; SHA-256 gives a 32-byte digest.
      SecretKeySpec keyspec = new SecretKeySpec(scn.getBytes(), "HmacSHA256");
      hmacsha256.init(keyspec);

      byte[] hash = hmacsha256.doFinal(info.getBytes());

      for (int i = 0; i < hash.length; i++) {
        int r = hash[i];
        if (r < 0) {
          // Java bytes are signed, so negative values are shifted into 0..255, e.g. -1 becomes
          // 255.
          r = 256 + hash[i];
        }
        String s = "";
        // Each value becomes three characters: 7 gives "070", 42 gives "042" and 200 stays "200".
        if (r < 10) {
          s = "0" + String.valueOf(r) + "0";
        } else if (r < 100) {
          s = "0" + String.valueOf(r);
        } else {
          s = String.valueOf(r);
        }
        sct.add(s);
      }
    } catch (NoSuchAlgorithmException e) {
      
    } catch (InvalidKeyException e) {
      
    }

    return sct;
  }
  
  /**
   * 당일 난수 처리(매장기능)
   * <ol>
   *   <li>당일 난수번호 대상 매장 확인</li>
   *   <li>스탬프의 경우 스탬프 등록 확인</li>
   *   <li>거래정보에 실제 매장번호가 있으면 일치 확인</li>
   *   <li>적립, 추가처리</li>
   *   <li>OTP테이블에 포인트 적립 처리</li>
   * </ol>
   * @param params
   * @return
   */
  public String processDailyRandomNumber(TAData params) {
    // Resolves the store whose daily random number equals the input, then checks the stamp and FSR
    // rules, runs the accrual and records a "DR" issue row; no customer coordinate is involved.
    String funcCd = params.getString("funcCd");
    String randomNo = params.getString("randomNo");
    String aprvData = params.getString("aprvData");
    
    // 적립 건수 확인(20개 초과 허용 안함)
    String cntYn = params.getString("cntYn");
    int accuCnt = 1;
    if (StringUtils.equals(cntYn, "Y")) {
      accuCnt = params.getInt("accuCnt");
      if (accuCnt > 20) {
        logger.error("적립개수 20개 초과. 개수 : [" + accuCnt + "]");
        throw new ComBizException("MO03");
      }
    }
    
    // 당일난수로 매장조회
    List<TAData> storeList = null;
    
    try {
      TAData tmp = new TAData(false);
      tmp.set("DAY_RN", randomNo);
      tmp.set("SVC_CD", params.getString("service"));
      // Matches DAY_RN within the service; the checks below require exactly one store, giving RN06
      // when none match and RN07 when several do.
      storeList = dao.selectList("main.selectDntMcntInfo", tmp);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    if (storeList == null || storeList.size() == 0) {
      logger.error("난수번호가 일치하지 않음(매장없음). [" + params.getString("service") + "][" + params.getString("id") + "][" + randomNo + "]");
      throw new ComBizException("RN06");
    }
    if (storeList.size() > 1) {
      logger.error("중복되는 매장이 있음. [" + params.getString("service") + "][" + params.getString("id") + "][" + randomNo + "][" + storeList.size() + "]");
      throw new ComBizException("RN07");
    }
    
    // 일치되는 매장 조회
    TAData storeInfo = storeList.get(0);
    
    // As in processRandomNumberTable, codes starting with F need a stamp registered on the
    // resolved store for this function.
    if (StringUtils.startsWith(funcCd, "F")) {
      // 매장의 스탬프 등록여부를 확인
      int stampCount = getStampCount(storeInfo.getString("MCNT_ID"), params.getString("service"), funcCd);
      if (stampCount < 1) {
        logger.info("No registered stamp. [" + storeInfo.getString("MCNT_ID") + "][" + params.getString("service") + "][" + funcCd + "]");
        throw new ComBizException("MG02");
      }
    }
    
    // 거래 데이터에 매장번호 처리
    // 거래 데이터에서 매장id와 스탬프에 등록된 매장id가 달라서는 안됨
    String[] fields = StringUtils.split(aprvData, ",");
    // The FSR approval data must not name a store other than the one matched by the daily number.
    if (StringUtils.equals(funcCd, "FSR")) {
      if (fields.length > 4 && StringUtils.equals(fields[1], "1")) {
        String inputMerchantId = fields[4];
        if (StringUtils.isNotBlank(inputMerchantId) && !StringUtils.equals(inputMerchantId, "0")) {
          if (!StringUtils.equals(storeInfo.getString("MCNT_ID"), inputMerchantId)) {
            logger.error("Invalid stamp no. [" + inputMerchantId + "][" + storeInfo.getString("MCNT_ID") + "]");
            throw new ComBizException("A002");
          }
        }
      }
    }
    
    // 기능처리
    if (!StringUtils.startsWith(funcCd, "X")) {
      // Same stripping rule as processRandomNumberTable: non-F codes here, X codes just before
      // recording.
      if (!StringUtils.startsWith(params.getString("funcCd"), "F")) {
        int idx = StringUtils.indexOf(aprvData, ",");
        aprvData = StringUtils.substring(aprvData, idx + 1);
      }
      
      // 적립 처리
      try {
        TAData otpIsuInfo = new TAData(false);
        otpIsuInfo.set("FUNC_CD", funcCd);
        otpIsuInfo.set("APRV_DATA", aprvData);
        otpIsuInfo.set("MCNT_ID", storeInfo.getString("MCNT_ID"));
        otpIsuInfo.set("MCNT_NM", storeInfo.getString("MCNT_NM"));
        otpIsuInfo.set("SVC_CD", params.getString("service"));
        
        otpProcess(otpIsuInfo, accuCnt, params.getString("mngId"), params.getString("ht"), params.getString("h2"));
      } catch (ComBizException e) {
        throw e;
      } catch (Exception e) {
        throw new ComBizException("E999");
      }
    }
    
    String isuSeqNo = createIsuSeqNo();
    
    try {
      TAData otpIsuInfo = new TAData(false);
      otpIsuInfo.set("ISU_SEQ_NO", isuSeqNo);
      otpIsuInfo.set("FUNC_CD", params.getString("funcCd"));
      if (StringUtils.startsWith(funcCd, "X")) {
        int idx = StringUtils.indexOf(aprvData, ",");
        aprvData = StringUtils.substring(aprvData, idx + 1);
      }
      // The store's DAY_RN is appended to the approval data, and "DR" in the OTP column marks a
      // daily-random-number use.
      otpIsuInfo.set("APRV_DATA", aprvData + "," + storeInfo.getString("DAY_RN"));   
      otpIsuInfo.set("OTP", "DR");  // 당일난수
      otpIsuInfo.set("ISU_DIV_CD", params.getString("isuDivCd"));
      otpIsuInfo.set("CNT_YN", params.getString("cntYn"));
      otpIsuInfo.set("SVC_CD", params.getString("service"));
      
      // OTP 발급정보 추가
      dao.insert("main.insertOtpIsuInfo", otpIsuInfo);
      
      // 적립된 매장정보 추가
      otpIsuInfo.set("MCNT_ID", storeInfo.getString("MCNT_ID"));
      otpIsuInfo.set("MNG_ID", "");
      
      dao.update("main.updateOtpIsuInfoForMerchant", otpIsuInfo);

      // 사용 완료 처리
      otpIsuInfo.set("STAT_CD", "1");
      
      dao.update("main.updateOtpIsuInfo", otpIsuInfo);
    } catch (Exception e) {
      logger.error("An error occurred during DB processing.", e);
      throw new ComBizException("C999");
    }
    
    return storeInfo.getString("MCNT_ID");
  }
}
