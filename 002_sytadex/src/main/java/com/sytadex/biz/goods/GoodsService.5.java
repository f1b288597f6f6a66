package com.sytadex.biz.goods;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service(value="goodsService")
public class GoodsService {

    private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);
    
    @Resource(name="commonService")
    private CommonService commonService;
	
	@Resource(name="commonDao")
	private CommonDao dao;
	
    public void giftUse(String useType, TAData data){
        
        //사용가능한 잔액 확인

        data.set("CUST_ID", data.getString("cid"));
        data.set("BRND_ID", data.getString("brand_id"));
        
        //사용 가능 금액 정보 수령
        TAData usePsblAmtInfo = dao.select("goods.selectUsePsblInfo", data);
        if(null==usePsblAmtInfo){
            logger.error("거래가능 금액이 존재하지 않습니다.");
            throw new ComBizException("G302");
        }
        
        long exchangeAmt = data.getLong("use_price");
        logger.debug("exchangeAmt : "+exchangeAmt);
        // The request must not exceed the stored total (G304), and a missing total row fails
        // earlier with G302. Any database error inside the loop is reported as C999.
        if(usePsblAmtInfo.getLong("TOT_USE_PSBL_AMT")<exchangeAmt){
                //잔액부족
            logger.error("잔액이 부족합니다. : 가능금액 ["+usePsblAmtInfo.getLong("TOT_USE_PSBL_AMT")+"], 거래금액 ["+exchangeAmt+"]");
            throw new ComBizException("G304");
        }

        List<TAData> useAmtList = null;
        long trxAftBamt = 0;
        long usePsblAmtTemp = 0;
        
        //사용가능채번금액내역 조회
        TAData tmpData = new TAData(false);
        tmpData.set("CUST_ID", data.getString("cid"));
        tmpData.set("BRND_ID", data.getString("brand_id"));
        tmpData.set("USE_STAT_CD", "1");                //금액 사용여부 (1: 미사용)
        // Only rows with status 1 are loaded.
        useAmtList = dao.selectList("goods.selectUsePsblDetailList", tmpData);

        //사용 가능한 회차 검색
        long idx = 0;
        if(useAmtList.size()>0){
           long procAmt = 0;
           for(TAData promData : useAmtList){
               procAmt += promData.getLong("USE_PSBL_AMT");
               logger.debug("사용가능금액 총 합 : "+procAmt);
               idx++;
               //사용가능한 건이 사용금액보다 크거나 작을 시 사용할 회차까지 처리.
               if(procAmt >= data.getLong("use_price")) break;
           }
        }
           
        boolean procCmp = false;
        TAData promData;
        TAData tmpDt;

        //사용승인번호 채번
        String aprvNo = "";
        // All rows touched by one call share a single approval number. An approval number passed
        // in takes priority over a newly issued one.
        if(StringUtils.isNotEmpty(data.getString("aprv_no")) && (data.getString("aprv_no") != null)){//rule단에서 사용승인번호 넘어오면 사용...
        	aprvNo = data.getString("aprv_no"); 
        }else{
        	aprvNo = commonService.getAprvNo();
        }
        
        String ctnt;
        if(useAmtList.size()>0){
            for(TAData idxData : useAmtList){
                promData = new TAData(false);
                promData.set("CUST_ID", idxData.getString("CUST_ID"));
                promData.set("TRX_NO", idxData.getString("TRX_NO"));
                promData.set("BRND_ID", data.getString("brand_id"));
                promData.set("TICKET_NO", idxData.getString("TICKET_NO"));
                
                //사용가능금액
                long usePsblAmt = idxData.getLong("USE_PSBL_AMT");
                // exchangeAmt carries the unpaid part of the request from one row to the next, so
                // rows are consumed in the order the detail query returns them.
                long useAmt = 0;
                //거래금액 - 사용가능금액
                exchangeAmt -= usePsblAmt;
                logger.debug("사용가능 금액 : ["+exchangeAmt+"]");
                String sendStatCd = "";
                
                TAData useInfoParam = new TAData();
                try{
                    // exchangeAmt already has this row's USE_PSBL_AMT subtracted, so a value of
                    // zero or more means the row is used up in full, and a negative value means
                    // the row is only partly used and -exchangeAmt stays on it. For example, with
                    // use_price 15000 and rows of 10000 and 8000, the first row gives 5000 (10000
                    // used, row status 3) and the second gives -3000 (5000 used, 3000 left, row
                    // status 2).
                    if(exchangeAmt>=0){
                        //거래금액이 기존내역 사용가능 금액 이상
                        //차액이 있다면 전체 차감된 것으로 처리하고, 다음 내역으로 진행한다.
                        logger.debug("이번 내역에서는 완전 소진을 시켰으나, 교환금액 중 남은 금액이 존재할 수도 있음. 남은 금액 : ["+exchangeAmt+"]");
                        if(exchangeAmt==0) procCmp = true;
                        usePsblAmtTemp = usePsblAmt;
                        
                        useAmt = usePsblAmt;
                        logger.debug("실소진금액 : [ "+(useAmt)+"]");
                        promData.set("USE_PSBL_AMT", 0);
                        promData.set("USE_STAT_CD", "3");     // (1:미사용, 2:일부사용 3:사용완료)
                        ctnt = "교환완료";
                        
                        logger.debug("소진 금액  => : ["+usePsblAmtTemp+"]");
                        sendStatCd = "3";//거래 정보 갱신시 해당 되는 티켓 상태 코드 넣어줌.
                        
                        useInfoParam.set("USE_AMT", useAmt);//사용금액(채번된 금액의 금액이 넘어가는건 배제함)
                        useInfoParam.set("TRX_AFT_BAMT", 0);//거래 후 잔액(거래가 진행되고 남은 잔액)
                    }else{
                        logger.debug("이전 내역에서 금액이 완전히 소진 되지 않았고, 교환금액이 완전히 소진되어 처리 완료");
                        //거래금액이 사용가능금액보다 작은 경우 : 일부 금액만 소진. 완전 소진 플래그 변경
                        logger.debug("남은 금액 : ["+exchangeAmt*-1+"]");
                        // Same as usePsblAmt + exchangeAmt while exchangeAmt is negative, which is
                        // the part of this row that covers the rest of the request.
                        usePsblAmtTemp = usePsblAmt - exchangeAmt*-1;
                        useAmt = usePsblAmt - exchangeAmt*-1;
                        logger.debug("소진 금액  => : ["+usePsblAmtTemp+"]");
                        promData.set("USE_PSBL_AMT", usePsblAmt - usePsblAmtTemp);//사용가능금액에서 소진 금액을 뺀 남은 금액
                        promData.set("USE_STAT_CD", "2");
                        ctnt = "일부교환완료";
                        sendStatCd = "3";//거래 정보 갱신시 해당 되는 티켓 상태 코드 넣어줌.
                        procCmp = true;
                        
                        useInfoParam.set("USE_AMT", useAmt);//사용금액(채번된 금액의 금액이 넘어가는건 배제함)
                        useInfoParam.set("TRX_AFT_BAMT", exchangeAmt*-1);//거래 후 잔액(거래가 진행되고 남은 잔액)

                    }
                    
                    dao.update("goods.updateUseProcInfo", promData);
                    
                //사용 내역 테이블 인서트
                    TAData useDtlInfo = null;
                    //직전 내역 정보 가져오기 위해 조회
                    tmpData.set("TICKET_NO", idxData.getString("TICKET_NO"));
                    useDtlInfo = dao.select("goods.selectLastBamt", tmpData);
                    
                    trxAftBamt = useDtlInfo.getLong("TRX_AFT_BAMT");
                    
                    // A previous balance of 0 is read as "no earlier use" and the row's full
                    // usable amount becomes the starting balance. A row that was already used up
                    // is not selected here, because only USE_STAT_CD 1 rows are loaded.
                    if(trxAftBamt==0) trxAftBamt = usePsblAmt;
                    
                    
                    TAData dtInfo = commonService.getCerrentDt();
                    
                    tmpDt = new TAData(false);
                    tmpDt.set("CUST_ID", data.getString("cid"));
                    tmpDt.set("TICKET_NO", idxData.getString("TICKET_NO"));
                    tmpDt.set("APRV_NO", aprvNo);
                    // TRX_AMT records the whole requested amount on every row touched. USE_AMT
                    // holds only this row's share.
                    tmpDt.set("TRX_AMT", data.getLong("use_price"));
                    tmpDt.set("USE_AMT", useAmt);
                    tmpDt.set("TRX_DIV_CD", "2");       //거래 구분 코드 (1:쿠폰 선물 2:쿠폰 사용 3:쿠폰 발행 취소 4:쿠폰 선물 취소 5:쿠폰 사용 취소)
                    // Balance after this use is the previous balance minus the amount taken from
                    // this row.
                    tmpDt.set("TRX_AFT_BAMT", trxAftBamt-usePsblAmtTemp);
                    tmpDt.set("TRX_CTNT", ctnt);
                    tmpDt.set("TRX_DT", dtInfo.getString("CURRENT_DT"));
                    tmpDt.set("TRX_TM", dtInfo.getString("CURRENT_TM"));
                    tmpDt.set("BRND_ID", data.getString("brand_id"));

                    dao.insert("goods.insertUseDetail", tmpDt); 
                
                    logger.debug("사용 건수 : ["+idxData.getInt("USE_CNT")+"]");
    
                }catch (Exception e) {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
                
                try{
                    useInfoParam.set("TICKET_NO", idxData.getString("TICKET_NO"));
                    useInfoParam.set("TRX_DIV_CD", "3");        // 1: 선물, 2: 선물취소, 3: 사용
                    useInfoParam.set("USE_DIV_CD", useType);    //1: (가맹점) 스탬프 증정 2: (브랜드) 스탬프 증정
                    useInfoParam.set("USE_DIV_INFO", data.getString("brand_id"));
                    
                    logger.debug("거래 후 잔액 : ["+useInfoParam.getDouble("TRX_AFT_BAMT")+"]");
                    dao.update("goods.insertUseHis", useInfoParam);
                    
                }catch (Exception e) {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
                // The platform stamp check and the ticket history update run only for rows whose
                // USE_CNT is 0.
                TAData stampResult = null;    	
            	//모두 다 소진했을 만큼의 채번된 금액 정보 조회 후 업데이트(횟수가 제로인 정보라면...)
            	if(idxData.getInt("USE_CNT") == 0){
	            	//스탬프 증정일 경우, 거래전에 인증을 하도록 한다.
		            if(StringUtils.equals("1", useType)){
		            	//스탬프 관련 플랫폼 호출
		            	stampResult = commonService.stampAuth(data);
		            	
		    			// For use type 1 the call only gets past this block with a non-null result
		    			// whose resultCd is "1" and whose brand equals BRND_ID. The merchant and
		    			// stamp values read below depend on that.
		    			if(stampResult == null){
		    				logger.error("Platform과 연동 중 에러가 발생하였습니다.");
		    				throw new ComBizException("G103");
		    			}else{
		    				//stampResult의 resultCd가 1일 경우에만 성공으로 판단함.
		    				if(!StringUtils.equals(stampResult.getString("resultCd"), "1")){
		    					logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
		    					throw new ComBizException("G218");
		    				}
		    				
		    				//쿠폰의 브랜드와 스탬프에 등록된 브랜드가 일치하는지 확인.
		    				if(!StringUtils.equals(stampResult.getString("brand"), data.getString("BRND_ID"))){
		    					logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
		    					throw new ComBizException("G219");
		    				}
		    			}
		        	}
    				try{
    					// tmpDt is the history record built for this same row in the try block
    					// above.
    					tmpDt.set("STAT_CD", sendStatCd);
    					//스탬프 증정일 경우 가맹점id와 스탬프 번호를 설정함.
    					if(StringUtils.equals("1", useType)){
    						tmpDt.set("MCNT_ID", stampResult.getString("merchant"));		
    						tmpDt.set("STAMP_NO", stampResult.getString("stamp"));
    					}else{
    						tmpDt.set("MCNT_ID", data.getString("brand_id"));//가맹점이 없을 경우에는 브랜드 아이디를 가맹점ID로 지정.
    						tmpDt.set("STAMP_NO", data.getString("useInfo"));		
    					}
    					
		    			dao.update("goods.updateTicketHisForUse", tmpDt);
		    			
		            }catch (Exception e) {
		                logger.error("An error occurred during DB processing.", e);
		                throw new ComBizException("C999");
		            }
                sumUseCount(idxData.getString("GOODS_CD"), 1);
            }            
            
            // Stops once the request is fully covered, whether a row was partly used or the amount
            // came out to exactly zero, so later rows are not touched.
            if(procCmp) break;
            }
            
            //사용가능금액 업데이트
            try{
                // Runs once after the loop, and only when detail rows were found. It passes the
                // whole use_price for both the usable and the used total.
                tmpData = new TAData(false);
                tmpData.set("CUST_ID", data.getString("cid"));
                tmpData.set("TOT_USE_PSBL_AMT", data.getLong("use_price"));
                tmpData.set("TOT_USE_AMT", data.getLong("use_price"));
                tmpData.set("BRND_ID", data.getString("BRND_ID"));
                dao.update("goods.updateUsePsblAmtProcInfo", tmpData);
            }catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
        }
    }

    /**
     * Looks up the transaction by the external order number given as trx_no. Database errors are
     * thrown as C999.
     */
    public TAData getExtTrxInfo(TAData param){
    	TAData result = null;
    	
    	try {
    		TAData tmpData = new TAData(false);
    		tmpData.set("EXT_ORDER_NO", param.getString("trx_no"));
			
    		result = dao.select("goods.selectTrxHisByExtNo", tmpData);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
		}
    	
    	return result;
    }
    
    /**
     * Returns the ticket history rows for the external order number given as trx_no.
     */
    public List<TAData> getExtTicketInfo(TAData param){
    	List<TAData> result = null;
    	
    	try {
    		TAData tmpData = new TAData(false);
    		tmpData.set("EXT_ORDER_NO", param.getString("trx_no"));
			
    		result = dao.selectList("goods.selectTicketHisByExtNo", tmpData);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
		}
    	
    	return result;
    }
    
    public void checkTicketStat(List<TAData> ticketList, List<TAData> ticketBookList, String gubn){
    	// A gubn of "1" checks ticketList. Any other value, including null, checks ticketBookList.
    	if(StringUtils.equals(gubn, "1")){
	        for(TAData tmpData:ticketList){
	            // A cancelled record (STAT_CD 3) is reported as G207 before the ticket status is
	            // looked at.
	            if(StringUtils.equals(tmpData.getString("STAT_CD"), "3")){
	                logger.error("이미 취소 되었습니다.");
	                throw new ComBizException("G207");
	            }else{
	                if(StringUtils.equals(tmpData.getString("TICKET_STAT_CD"), "2")){
	                    //예) 티켓상태(2: 취소) 티켓 매입되었다가 발행취소된 티켓
	                    logger.error("이미 발급 취소 되었습니다.");
	                    throw new ComBizException("G208");
	                }else if(StringUtils.equals(tmpData.getString("TICKET_STAT_CD"), "3")){
	                    logger.error("이미 사용 하였습니다.");
	                    throw new ComBizException("G203");
	                }
	            }
	
	            // A null or empty CNCL_EXP_DT means there is no cancel deadline, and the expiry
	            // check is skipped.
	            String cnclExpDt = tmpData.getString("CNCL_EXP_DT");
	            
	            logger.debug("취소 가능 일자 :: ["+cnclExpDt+"]");
	            //취소 가능 일자(null)일 경우에는만료 처리를 하지 않음.
	            if(StringUtils.isNotEmpty(cnclExpDt) && cnclExpDt!=null){
	            	//취소 가능 일자가 만료되었는지 체크 함. 
	            	logger.debug("취소 만료 일자를 체크해야 합니다.");
	            	
	            	//입력받은 유효기간 날짜 정보는 yyyyMMdd 형태이기 때문에 해당 형태로 정보를 변경하여 파싱.
	        		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	        		// The value must be in yyyyMMdd form, or G204 is thrown.
	        		Date expireDateTime = null;
	        		
	        		try {
	        			expireDateTime = sdf.parse(cnclExpDt);
	        		} catch (ParseException e) {
	        			logger.info("The format of the expire date is not correct. ticket=" + tmpData.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
	        			throw new ComBizException("G204"); //날짜형식이 올바르지 않음.
	        		}
	        		
    				//현재 날짜를 구함.
    				Calendar currentTimeCalendar = Calendar.getInstance();
    				
    				currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());
    				
    				Calendar expireCalendar = Calendar.getInstance();
    				
    				// The parsed deadline is midnight at the start of its day, so before() is
    				// already true during the deadline day itself. The yyyyMMdd string comparison
    				// below lets that day pass, and only a later day throws G216.
    				expireCalendar.setTime(expireDateTime);	
	        		
    				//만료일자와 현재 날짜 비교.
    				if (expireCalendar.before(currentTimeCalendar)) {
    					//정확하게 date만 비교하기 때문에 date경우에는 유효기간의 마지막날을 포함하기 위해서 아래와 같이 처리함.
    					//만료 날짜와 오늘날짜 비교
    					if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
    						if (logger.isInfoEnabled()) {
    							logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + tmpData.getString("TICKET_NO") + ", cncl expire date=" + tmpData.getString("CNCL_EXP_DT"));
    						}
    						
    						throw new ComBizException("G216"); //만료되었습니다.
    					}		
    				}
	        		
	            }

	        }
    	}else{
    		// Ticket-book entries are checked for status only. They have no cancel deadline check.
    		for(TAData tmpData:ticketBookList){
                if(StringUtils.equals(tmpData.getString("STAT_CD"), "3")){
                    logger.error("이미 취소 되었습니다.");
                    throw new ComBizException("G207");
                }else{
                    if(StringUtils.equals(tmpData.getString("ISSUE_STAT_CD"), "2")){
                        //예) 티켓상태(2: 취소) 티켓 매입되었다가 발행취소된 티켓
                        logger.error("이미 발급 취소 되었습니다.");
                        throw new ComBizException("G208");
                    }else if(StringUtils.equals(tmpData.getString("ISSUE_STAT_CD"), "3")){
                        logger.error("이미 사용 하였습니다.");
                        throw new ComBizException("G203");
                    }
                }
    		}
    	}
    }
	
}
