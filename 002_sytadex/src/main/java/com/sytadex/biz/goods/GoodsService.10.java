package com.sytadex.biz.goods;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("goodsService")
public class GoodsService
{
    // logger
    private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);
    
    
    // 공통 서비스
    @Resource(name="commonService")
    private CommonService commonService;
    
    @Resource(name="commonDao")
    private CommonDao dao;
    

    /**
     * 멀티 상품 주문 내역을 취소한다.
     * @param params
     * @param trxHis
     */
    @Transactional(rollbackFor={Exception.class})
    public void multiOrderCancel(TAData params, TAData trxHis)
    {
    	String trxNo = trxHis.getString("TRX_NO");

        
		List<TAData> ticketList = null;
		List<TAData> bookTicketList = null;
		TAData goodsInfo = null;
		TAData bookGoodsInfo = null;
		
        // ---------------------------------------------
		// 사용된 내역이 있는지 확인 (상품권 )
		// ---------------------------------------------
		params.set("CH_CD", params.getString("channel"));
		params.set("TRX_NO", trxNo);
		int ticketUseCnt =  dao.selectInt("goods.selectTicketUseCount", params);
		logger.debug("티켓 사용 건수 : [" + ticketUseCnt + "]");
    	if (ticketUseCnt > 0)
    	{
    		// 사용된 티켓이 존재 하여 취소가 불가능 합니다.
    		logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
            throw new ComBizException("G206");
    	}
    	
    	
    	
		// ---------------------------------------------
		// 사용된 내역이 있는지 확인 (북상품권)
		// ---------------------------------------------
    	int bookTicketUseCnt =  dao.selectInt("books.selectTicketUseCount", params);
		logger.debug("북티켓 사용 건수 : [" + bookTicketUseCnt + "]");
    	if (bookTicketUseCnt > 0)
    	{
    		// 사용된 티켓이 존재 하여 취소가 불가능 합니다.
    		logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
            throw new ComBizException("G206");
    	}
    	
    	
        // ---------------------------------------------
        // 거래내역 상태 변경(3:취소)
        // ---------------------------------------------
    	trxHis.set("STAT_CD", "3"); // 3:취소

        try 
        {
            dao.update("goods.updateTrxHisCncl", trxHis);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
        
    	
    	try
		{
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("TRX_NO", trxNo);
			ticketList = dao.selectList("goods.selectTicketListByTrxNo", queryParams);
		}
		catch(Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	
    	
        
        if(ticketList != null && ticketList.size() > 0)
    	{
			for(TAData ticketHis : ticketList)
			{
	            // --------------------------------------------------------------------------------
	            // 제휴 시스템으로 발급된 거래 인경우 PIN번호 발급 취소 연동
	            // 제휴처에서 발급 받은 PIN번호(EXT_ISSUE_NO)를 취소 전달
	            // --------------------------------------------------------------------------------
            	goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", ticketHis);
            	
        		// 기준정보 PIN번호 생성  구분 체크 
        		String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
            	if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null))
            	{
            		if(StringUtils.equals(pinCreteDivCd, "2"))
                    {
                        // pin번호 생성구분 (2:제휴처발급)
                        logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
                        try
                    	{
                            String pinNo = params.getString("PIN_NO");
                            if(StringUtils.isEmpty(pinNo) && pinNo == null)
                            {
                            	pinNo = ticketHis.getString("EXT_ISSUE_NO");
                            }
                            
                            goodsInfo.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
                            goodsInfo.set("PIN_NO", pinNo);
                    		dao.update("goods.updateOrganPinNoIssueCancel", goodsInfo);
                        }
            			catch (Exception e) 
            			{
            	            logger.error("An error occurred during DB processing.", e);
            	            throw new ComBizException("C999");
            	        }
                    }
            	}
				
	            // ---------------------------------------------
	            // 티켓 이력 상태 업데이트(2:취소)
	            // ---------------------------------------------
				ticketHis.set("STAT_CD", "2");
	
	        	try
	    		{
	        		dao.update("goods.updateTicketHisForStatus", ticketHis);
	            } 
	    		catch (Exception e) 
	    		{
	                logger.error("An error occurred during DB processing.", e);
	                throw new ComBizException("C999");
	            }
	
	            // ---------------------------------------------
	            // 상품 판매현황 업데이트(-:판매수량)
	            // ---------------------------------------------
	            sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);
		            
	            // ---------------------------------------------
	            // 거래 이력 생성("2":사용취소)
	            // ---------------------------------------------
	            try 
	            {
				    ticketHis.set("TRX_DIV_CD", "2");
				    ticketHis.set("USE_DIV_CD", params.getString("USE_DIV_CD"));
				    ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));
				    dao.insert("goods.insertUseHis", ticketHis);
				} 
				catch (Exception e) 
	            {
		        		logger.error("An error occurred during DB processing.", e);
		        	    throw new ComBizException("C999");
				}
		            
			}
			
    	}

    	// ---------------------------------------------
        // 북상품권 티켓 내역 리스트 조회
        // ---------------------------------------------
    	List<TAData> bookIssueList = null;
		try
		{
			bookIssueList = dao.selectList("books.selectBookIssueListByTrxNo", trxNo);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
		
		if(bookIssueList != null && bookIssueList.size() > 0)
		{
			for(TAData bookIssueHis : bookIssueList)
			{
	            // ---------------------------------------------
	            // 북상품권 발행 이력 업데이트(2:취소)
	            // ---------------------------------------------
				bookIssueHis.set("STAT_CD", "2");
				
            	try
        		{
            		dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
                } 
        		catch (Exception e) 
        		{
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
				
				// ---------------------------------------------
    	        // 북상품권 티켓 내역 조회
    	        // ---------------------------------------------
				try
				{
					bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
				} 
				catch (Exception e) 
				{
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if(bookTicketList != null && bookTicketList.size() > 0)
				{
					for(TAData bookTicketHis : bookTicketList)
					{
			             // --------------------------------------------------------------------------------
			             // 북상품권 이력 상태 업데이트(2:취소)
			             // --------------------------------------------------------------------------------
			        	bookTicketHis.set("STAT_CD", "2");
			        	try
			    		{
			        		dao.update("books.updateTicketHisForStatus", bookTicketHis);
			            } 
			    		catch (Exception e) 
			    		{
			                logger.error("An error occurred during DB processing.", e);
			                throw new ComBizException("C999");
			            }


			            logger.debug("상품 종류 : [" + bookTicketHis.getString("GOODS_DIV_CD") + "]");
			            
	            		// 상품권(gift)
	            		if(StringUtils.equals(bookTicketHis.getString("GOODS_DIV_CD"), "2"))
	        			{
		            		// 상품권 발행취소
	            			trxHis.set("TICKET_NO", bookTicketHis.getString("TICKET_NO"));
	        				giftCancel(trxHis);
	        			}
	            		
			            
			            // ---------------------------------------------
			            // 거래 이력 상태 업데이트(2:취소)
			            // ---------------------------------------------
			            try 
			            {
		        		    bookTicketHis.set("TRX_DIV_CD", "2");
		        		    bookTicketHis.set("USE_DIV_CD", "3");
		        		    bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
		        		    bookTicketHis.set("USE_AMT", 0);
		        		    bookTicketHis.set("TRX_AFT_BAMT", 0);
		        		    dao.update("goods.insertUseHis", bookTicketHis);
		        		} 
		        		catch (Exception e) 
			            {
	        		        logger.error("An error occurred during DB processing.", e);
	        		        throw new ComBizException("C999");
		        		}

		            
                		bookGoodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));
		            	
		        		// 기준정보 PIN번호 생성  구분 체크 
		        		String pinCreteDivCd = bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD");
		            	if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null))
		            	{
		            		if(StringUtils.equals(pinCreteDivCd, "2"))
		                    {
		                        // pin번호 생성구분 (2:제휴처발급)
		                        logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
		                        try
		                    	{
		                            String pinNo = params.getString("PIN_NO");
		                            if(StringUtils.isEmpty(pinNo) && pinNo == null)
		                            {
		                            	pinNo = bookTicketHis.getString("EXT_ISSUE_NO");
		                            }
		                            
		                            TAData updParams = new TAData();
		                            updParams.set("CH_CD", trxHis.getString("CH_CD"));
		                            updParams.set("GOODS_CD", bookGoodsInfo.getString("GOODS_CD"));
		                            updParams.set("PIN_NO", pinNo);
		                    		dao.update("goods.updateOrganPinNoIssueCancel", updParams);
		                        }
		            			catch (Exception e) 
		            			{
		            	            logger.error("An error occurred during DB processing.", e);
		            	            throw new ComBizException("C999");
		            	        }
		                    }
		            	}
						
					}
					

				}

	            // ---------------------------------------------
	            // 북상품권 판매현황 업데이트(-:판매수량)
	            // ---------------------------------------------
	            sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
		            
			}
		}
    	
    }


    
    /**
     * 멀티 주문번호로 발급 거래 정보를 응답한다.
     * @param params
     * @return
     */
    public TAData getMultiPinNoForTrxNo(TAData params)
    {
    	List<TAData> ticketHis= null;
    	try
		{
    		ticketHis = dao.selectList("goods.selectPinNoForExtNo", params);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	
        List<Map<String, Object>> outputList = 
    			new ArrayList<Map<String, Object>>();
        
        if(ticketHis.size() > 0)
        {
        	for(TAData issueHis : ticketHis)
        	{
        		TAData issueRow = new TAData(false);
        		issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
        		issueRow.set("pin_no", issueHis.getString("PIN_NO"));
        		issueRow.set("expire_date", issueHis.getString("EXP_DT"));
        		issueRow.set("short_url", issueHis.getString("SHORT_URL"));
        		outputList.add(issueRow.toMap());
        	}
        }
        
        
        
        // ------------------------------------------------------------
        // 북상품권 조회
        // ------------------------------------------------------------
    	List<TAData> bookTicketHis = null;
    	try
		{
    		bookTicketHis = dao.selectList("books.selectBookIssueForExtNo", params);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	
    	List<Map<String, Object>> bookOutputList = 
    			new ArrayList<Map<String, Object>>();

    	if(bookTicketHis.size() > 0)
    	{
    		for(TAData bookIssueHis : bookTicketHis)
    		{
        		TAData issueRow = new TAData(false);
        		issueRow.set("book_issue_no", bookIssueHis.getString("BOOK_ISSUE_NO"));
        		issueRow.set("short_url", bookIssueHis.getString("SHORT_URL"));
        		

        		// 북상품권에 상품권 Pin번호 조회
        		List<Map<String, Object>> bookOutputTicketList = new ArrayList<Map<String, Object>>();
        		params.set("BOOK_ISSUE_NO", bookIssueHis.getString("BOOK_ISSUE_NO"));
    			List<TAData> bookTicketList = dao.selectList("books.selectMultiPinNoForExtNo", params);
    			
    			for(TAData booksTicketHis : bookTicketList)
    			{
    				TAData bookTicketRow = new TAData(false);
    				bookTicketRow.set("ticket_no", booksTicketHis.getString("TICKET_NO"));
    				bookTicketRow.set("pin_no", booksTicketHis.getString("PIN_NO"));
    				bookTicketRow.set("expire_date", booksTicketHis.getString("EXP_DT"));
    				bookOutputTicketList.add(bookTicketRow.toMap());
    			}

    			issueRow.set("tickets", bookOutputTicketList);
    			
        		bookOutputList.add(issueRow.toMap());

    		}
    	}

    	
    	TAData trxInfo = new TAData();
    	trxInfo.set("trx_no", params.getString("TRX_NO"));
        trxInfo.set("tickets", outputList);
        trxInfo.set("bookTickets", bookOutputList);

        return trxInfo;
    }

    /**
     * 제휴사 주문번호로 발급 거래 정보를 응답한다.
     * @param params
     * @return
     */
    public TAData getMultiTrxInfoForExtOrderNo(TAData params)
    {
    	TAData ticketInfo = null;
		try
		{
			TAData queryParams = new TAData(false);
			queryParams.set("EXT_ORDER_NO", params.getString("trx_no"));
			ticketInfo = dao.select("goods.selectTrxHisByExtOrderNo", queryParams);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	    
        return ticketInfo;
    }

    
    ///////////////////////////////////////////////////////////////////
    // 브랜드 신규 등록
    //
    // @param params
    // @return
    ///////////////////////////////////////////////////////////////////
    @Transactional(rollbackFor={Exception.class})
    public String brandInsert(TAData params)
    {
        logger.info("test :: brandInsert");
        TAData result = commonService.brndRegist(params);
        
        logger.debug("result" + result);
        String brandId = result.getString("brandId");
        params.set("brand_id", brandId);
    	
        insertBrandInfo(params);
        
        return brandId;
    }
    
    @Transactional(rollbackFor={Exception.class})
    public String platformBrandRegist(TAData input)
    {
        
        TAData result = commonService.platformBrandRegist(input);
        
        logger.debug("result" + result);
        
        String brandId = result.getString("brandId");
        
        input.set("brand_id", brandId);
        insertBrandInfo(input);
        
        return brandId;
    }
    
    @Transactional(rollbackFor={Exception.class})
    public void platformBrandModify(TAData params)
    {
    	
        commonService.platformBrandModify(params);
        
        updateBrandInfo(params);
    }
    
    
    // 브랜드 정보 등록
    private void insertBrandInfo(TAData params)
    {
        logger.info("test :: insertBrandInfo");
        
        try
        {
        	TAData brndParams = new TAData(false);
        	brndParams.set("BRND_ID", params.getString("brand_id")); // 브랜드ID
        	brndParams.set("BRND_NM", params.getString("brand_name")); // 브랜드명
        	brndParams.set("DIV_CD", "1"); // 회사/브랜드구분(1:브랜드)
        	brndParams.set("IMG_URL", params.getString("img_url")); // 대표이미지
        	brndParams.set("ADDR", params.getString("addr")); // 주소
			brndParams.set("TEL_NO", params.getString("tel_no")); // 전화번호
        	brndParams.set("STLT_TARGET_YN", "N");
        	brndParams.set("REG_ID", params.getString("reg_id")); // 등록자
    		dao.insert("goods.insertBrndInfo", brndParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }
    

    // 브랜드 정보 수정
    private void updateBrandInfo(TAData params)
    {
        
        try
        {
            TAData brndParams = new TAData(false);
            brndParams.set("BRND_ID", params.getString("brand_id")); // 브랜드ID
            brndParams.set("BRND_NM", params.getString("brand_name")); // 브랜드명
            brndParams.set("DIV_CD", "1"); // 회사/브랜드구분(1:브랜드)
            brndParams.set("IMG_URL", params.getString("img_url")); // 대표이미지
            brndParams.set("ADDR", params.getString("addr")); // 주소
            brndParams.set("TEL_NO", params.getString("tel_no")); // 전화번호
            dao.insert("goods.updateBrndInfo", brndParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }
    
    ///////////////////////////////////////////////////////////////////
    // 가맹점 등록
    //
    // @param input
    // @return
    ///////////////////////////////////////////////////////////////////
    @Transactional(rollbackFor={Exception.class})
    public String platformStoreRegist(TAData input)
    {
        TAData result = commonService.platformStoreRegist(input);
        
        logger.debug("result" + result);
        
        String storeId = result.getString("storeId");
        
        input.set("storeId", storeId);
        
        insertStoreInfo(input);
    
        return storeId;
    }
    

    
    // 매장 정보 등록
    private void insertStoreInfo(TAData input)
    {
        try
        {
            TAData storeParams = new TAData(false);
            storeParams.set("BRND_ID", StringUtils.substring(input.getString("storeId"), 0, 11));
            storeParams.set("MCNT_ID", input.getString("storeId"));
            storeParams.set("MCNT_NM", input.getString("store_name")); // 매장 이름
            storeParams.set("STAT_CD", "1"); // 정상
            storeParams.set("TEL_NO", input.getString("tel_no"));
            storeParams.set("ADDR", input.getString("address"));
            storeParams.set("LATI", input.getString("lati")); //위도
            storeParams.set("LONGI", input.getString("logi")); //경도
            storeParams.set("ACCOUNT_ID", input.getString("email"));
            storeParams.set("IMG_URL", input.getString("img_url"));
            storeParams.set("REG_ID", input.getString("reg_id"));
            storeParams.set("DESC_CTNT", input.getString("desc_ctnt"));
            dao.insert("goods.insertMcntInfo", storeParams);
            
            storeParams.set("stamps", input.getString("stamps"));
            
            insertStampInfo(storeParams);
            
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }
    
    
    
    @Transactional(rollbackFor={Exception.class})
    public void platformStoreModify(TAData input)
    {
        TAData result = commonService.platformStoreModify(input);
        
        logger.debug("result" + result);
        
        updateStoreInfo(input);
    }
    
    private void updateStoreInfo(TAData input)
    {
    	
        try
        {
            TAData storeParams = new TAData(false);
            storeParams.set("MCNT_ID", input.getString("store_id")); 
            storeParams.set("MCNT_NM", input.getString("store_name")); // 매장 이름
            storeParams.set("STAT_CD", input.getString("stat_code")); // 매장 상태
            storeParams.set("TEL_NO", input.getString("tel_no"));
            storeParams.set("ADDR", input.getString("address"));
            storeParams.set("LATI", input.getString("lati"));
            storeParams.set("LONGI", input.getString("logi"));
            storeParams.set("ACCOUNT_ID", input.getString("email"));
            storeParams.set("IMG_URL", input.getString("img_url"));
            storeParams.set("DESC_CTNT", input.getString("desc_ctnt"));
            dao.insert("goods.updateMcntInfo", storeParams);
            
            
            dao.delete("goods.deleteMcntStampInfo", input.getString("store_id"));
            
            storeParams.set("storeId", input.getString("store_id"));
            storeParams.set("stamps", input.getString("stamps"));
            
            insertStampInfo(storeParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    private void insertStampInfo(TAData storeParams)
    {
        List<TAData> stamplist = (List<TAData>)storeParams.get("stamps");
        
        if(stamplist != null && stamplist.size() > 0)
        {

            StringBuffer stringBuffer = new StringBuffer();
            
            // SQL 문자열에 직접 들어가므로 역슬래시와 따옴표를 이스케이프한다.
            String storeId = StringUtils.replace(StringUtils.replace(storeParams.getString("storeId"), "\\", "\\\\"), "'", "''");
            
            for(int i=0; i<stamplist.size();i++)
            {
                String stampNo = StringUtils.replace(StringUtils.replace(stamplist.get(i).getString("stampNo"), "\\", "\\\\"), "'", "''");
                if(stringBuffer.length()==0)
                {
                    stringBuffer.append("('"+storeId+"', '"+stampNo+"', DATE_FORMAT(NOW(), '%Y%m%d'), DATE_FORMAT(NOW(), '%H%i%s'))");
                }
                else
                {
                    stringBuffer.append(",('"+storeId+"', '"+stampNo+"', DATE_FORMAT(NOW(), '%Y%m%d'), DATE_FORMAT(NOW(), '%H%i%s'))");
                }
            }
            storeParams.set("stampList", stringBuffer.toString());
            dao.insert("goods.insertMcntStampInfo", storeParams);
        }
    }
    

    @Transactional(rollbackFor={Exception.class})
    public String brwsCheck(TAData params)
    {
    	String brwsConnId = "";

    	// 브라우저 접속 여부(Y : 기존접속 / N 또는 없음 : 신규)
    	if(!StringUtils.equals(params.getString("BRWS_CONN_YN"), "N") && !StringUtils.isEmpty(params.getString("BRWS_CONN_YN")))
    	{
    		// 브라우저 접속ID 비교
        	// 최초 접속한 브라우저가 아닙니다.
    		if(!StringUtils.equals(params.getString("BRWS_CONN_ID"), params.getString("brws_id")))
    		{
    			logger.error("최초 접속했던 브라우저가 아닙니다.");
    			throw new ComBizException("G225");
    		}

    		brwsConnId = params.getString("brws_id");
    	}
    	else
    	{
    		// 신규 접속
    		// 최초 1회 접속하는 경우 접속정보를 저장해 둔다.
            // 브라우저 접속 일시 + 난수
            brwsConnId = DateUtil.getCurrentDateTime16() + UUIDUtils.createRandomNumber(4);

            // 거래내역 업데이트
            try
    		{
                TAData brndParams = new TAData(false);
                brndParams.set("BRWS_CONN_ID", brwsConnId);	// 브라우저접속ID
                brndParams.set("BRWS_CONN_YN", "Y"); // 브라우져접속여부
                brndParams.set("CONN_AGENT_INFO", params.getString("agent_info"));	// 접속브라우져AGENT정보
                brndParams.set("TRX_NO", params.getString("order_no"));	// 거래번호
                dao.update("goods.updateTrxBrwsInfo", brndParams);
            } 
    		catch (Exception e) 
    		{
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
    		
    	}
    	
        return brwsConnId;
    }


    @Transactional(rollbackFor={Exception.class})
    public void pinUpdate(TAData params)
    {
        try
        {
            TAData pinParams = new TAData(false);
            pinParams.set("TICKET_NO", params.getString("TICKET_NO"));
            pinParams.set("EXT_ISSUE_NO", params.getString("EXT_ISSUE_NO")); // 파트너 발급 PIN번호
            dao.update("goods.updateTicketPinNo", pinParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    
    public TAData getLargeIssueInfo(TAData params)
    {
    	TAData ticketInfo = null;
		try
		{
			TAData queryParams = new TAData(false);
			queryParams.set("PIN_NO", params.getString("pin_no"));
			queryParams.set("CH_CD", params.getString("channel"));
			ticketInfo = dao.select("goods.selectLargeIssueHis", queryParams);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	    
        return ticketInfo;
    }

    public TAData getLargeIssueTicketInfo(TAData params)
    {
    	TAData ticketInfo = null;
		try
		{
			TAData queryParams = new TAData(false);
			queryParams.set("PIN_NO", params.getString("pin_no"));
			queryParams.set("CUST_ID", params.getString("cid"));
			queryParams.set("CH_CD", params.getString("channel"));
			ticketInfo = dao.select("goods.selectLargeTicketIssueHis", queryParams);
			
			if(ticketInfo == null)
			{
				// 북상품권 조회
				ticketInfo = dao.select("books.selectLargeBooksIssueHis", queryParams);
			}
			
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	    
        return ticketInfo;
        
    }    
}
