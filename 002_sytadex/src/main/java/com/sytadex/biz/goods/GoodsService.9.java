package com.sytadex.biz.goods;

import com.sytadex.biz.books.BooksService;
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
public class GoodsService {
	private final static Logger logger =
		LoggerFactory.getLogger(GoodsService.class);
	
	@Resource(name = "commonService")
	private CommonService commonService;    
	
	@Resource(name = "booksService")
	private BooksService booksService;    	
	
	@Resource(name = "commonDao")
	private CommonDao dao;

	/**
	 * 외부 쇼핑몰 연동을 위한 거래처리 멀티 상품
	 */
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor={Exception.class})
	public TAData extMallRegistTrxHisMulti(TAData inputData) {
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [")
					.append(trxNo).append("]").toString());
		}
		int goodsCount 				= 0;
		int ticketCount 			= 0;
		float goodsPaymentAmount 	= 0;
		float boodsPaymentAmount 	= 0;
		
		String sendType		= inputData.getString("send_type");
		
		List<TAData> ticketHis = new ArrayList<TAData>();
		
		List<TAData> bookTicketHis = new ArrayList<TAData>();
		
		TAData ticketInfo	= new TAData();
		
		String today 				= DateUtil.getCurrentDate();

		List<TAData> orders = (List<TAData>)inputData.get("orders");
		if(orders != null && orders.size() > 0) {
			for(TAData order : orders) {
				String goodsCode 	= order.getString("goods_code");
				float salePrice 	= order.getFloat("sale_price");
				int count			= order.getInt("count");
				
				order.set("channel", inputData.getString("channel"));
				order.set("GOODS_STAT_CD", "1");
				
				/** 판매기간 확인 **/
				//1. 상품 정보 확인
				TAData goodsInfo = getGoodsInfo(order);
				
				//	상품 정보가 없다면
				if(goodsInfo == null) {	
					//유효하지 않은 상품코드
					logger.warn(new StringBuilder("invalid goods code. [")
						.append(goodsCode).append("]").toString());
					//예외처리
					throw new ComBizException("G001");
				}
				
				//2. 판매기간 확인 
				if(!((Integer.parseInt(goodsInfo.getString("SALES_ST_DT")) <= Integer.parseInt(today))
						&& (Integer.parseInt(goodsInfo.getString("SALES_EN_DT")) >= Integer.parseInt(today)))) {
					System.out.println("판매기간이 지났습니다.");
					throw new ComBizException("G102");
				}
				
				//3. 상품 가격정보 확인
				this.getGoodsPrmsInfo(goodsInfo);
				
				if(StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) {
					sendType = goodsInfo.getString("SEND_DIV_CD");
				}
				
				goodsCount++; 	//	상품 개수
				ticketCount += count;	//	티켓 개수
				goodsPaymentAmount += salePrice; //	결제 금액
				
				TAData trxGoodsHis = new TAData(false);
				trxGoodsHis.set("TRX_NO", 			trxNo);
				trxGoodsHis.set("CH_GOODS_CD", 		goodsCode);
				trxGoodsHis.set("GOODS_CNT", 			count);
				trxGoodsHis.set("GOODS_NM", 		goodsInfo.getString("GOODS_NM"));
				trxGoodsHis.set("SALE_PRICE", 		salePrice);
				
				try{
					dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				//4.6 발송 정보 매핑
				//sendType 정보가 "0"이 아닐 경우
				if(!StringUtils.equals(sendType, "0")) {
				
					List<TAData> receivers = (List<TAData>) order.get("receivers");
					if(receivers != null && receivers.size() > 0) {
						int idx = 0;
						for(TAData receiver : receivers) {
							//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
							if(receivers.size() == 1 && count > 1) {
								for(int i = 0; i < count; i++) {
									TAData trxSendHis = new TAData(false);
									
									trxSendHis.set("TRX_NO", 			trxNo);
									trxSendHis.set("CH_GOODS_CD", 		goodsCode);
									trxSendHis.set("SEQ_NO", 			(++idx));
									trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
									trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
									
									try{
										dao.insert("goods.insertTrxSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}

								}
							}
							else {
								TAData trxSendHis = new TAData(false);
								
								trxSendHis.set("TRX_NO", 			trxNo);
								trxSendHis.set("CH_GOODS_CD", 		goodsCode);
								trxSendHis.set("SEQ_NO", 			(++idx));
								trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("goods.insertTrxSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
								 
							}
						}
					}
				}
				//5.7 수신정보 매핑
				
				List<TAData> receivers = (List<TAData>) order.get("receivers");
				if(receivers != null && receivers.size() > 0) {
					int idx = 0;
					for(TAData receiver : receivers) {
						//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
						if(receivers.size() == 1 && count > 1) {
							for(int i = 0; i < count; i++) {
								TAData trxRecvHis = new TAData(false);
								
								trxRecvHis.set("TRX_NO", 			trxNo);
								trxRecvHis.set("CH_GOODS_CD", 		goodsCode);
								trxRecvHis.set("SEQ_NO", 			(++idx));
								trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("goods.insertTrxRecvHis", trxRecvHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}

							}
						}
						else {
							TAData trxRecvHis = new TAData(false);
							
							trxRecvHis.set("TRX_NO", 			trxNo);
							trxRecvHis.set("CH_GOODS_CD", 		goodsCode);
							trxRecvHis.set("SEQ_NO", 			(++idx));
							trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
							trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
							
							try{
								dao.insert("goods.insertTrxRecvHis", trxRecvHis);
							} catch (Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
							 
						}
					}
				}
			}
		}
		
		List<TAData> bookOrders = (List<TAData>)inputData.get("book_orders");
		
		if(bookOrders != null && bookOrders.size() > 0) {
			for(TAData order : bookOrders) {
				String goodsCode 	= order.getString("goods_code");
				float salePrice 	= order.getFloat("sale_price");
				int count			= order.getInt("count");
				
				order.set("channel", inputData.getString("channel"));
				order.set("GOODS_STAT_CD", "1");
				
				/** 판매기간 확인 **/
				//1. 상품 정보 확인
				TAData goodsInfo = booksService.getBooksInfo(order);
				
				//	상품 정보가 없다면
				if(goodsInfo == null) {	
					//유효하지 않은 상품코드
					logger.warn(new StringBuilder("invalid books code. [")
						.append(goodsCode).append("]").toString());
					//예외처리
					throw new ComBizException("G001");
				}
				
				//2. 판매기간 확인 
				if(!((Integer.parseInt(goodsInfo.getString("SALES_ST_DT")) <= Integer.parseInt(today))
						&& (Integer.parseInt(goodsInfo.getString("SALES_EN_DT")) >= Integer.parseInt(today)))) {
					System.out.println("판매기간이 지났습니다.");
					throw new ComBizException("G102");
				}
				
				//3. 상품 가격정보 확인
				this.booksService.getBooksPrmsInfo(order);
				
				if(StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) {
					sendType = goodsInfo.getString("SEND_DIV_CD");
				}
				
				goodsCount++; 	//	상품 개수
				ticketCount += (count * goodsInfo.getInt("GOODS_CNT"));	//	티켓 개수
				boodsPaymentAmount += salePrice; //	결제 금액
				
				TAData trxBookGoodsHis = new TAData(false);
				trxBookGoodsHis.set("TRX_NO", 			trxNo);
				trxBookGoodsHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
				trxBookGoodsHis.set("GOODS_CNT", 			count);
				trxBookGoodsHis.set("BOOK_GOODS_NM", 		goodsInfo.getString("BOOK_GOODS_NM"));
				trxBookGoodsHis.set("SALE_PRICE", 		salePrice);
				
				try{
					dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				//4.6 발송 정보 매핑
				//sendType 정보가 "0"이 아닐 경우
				if(!StringUtils.equals(sendType, "0")) {
				
					List<TAData> receivers = (List<TAData>) order.get("receivers");
					if(receivers != null && receivers.size() > 0) {
						int idx = 0;
						for(TAData receiver : receivers) {
							//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
							if(receivers.size() == 1 && count > 1) {
								for(int i = 0; i < count; i++) {
									TAData trxSendHis = new TAData(false);
									
									trxSendHis.set("TRX_NO", 			trxNo);
									trxSendHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
									trxSendHis.set("SEQ_NO", 			(++idx));
									trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
									trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
									
									try{
										dao.insert("books.insertTrxBookSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}

								}
							}
							else {
								TAData trxSendHis = new TAData(false);
								
								trxSendHis.set("TRX_NO", 			trxNo);
								trxSendHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
								trxSendHis.set("SEQ_NO", 			(++idx));
								trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("books.insertTrxBookSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
								 
							}
						}
					}
				}

				//5.7 수신정보 매핑
				
				List<TAData> receivers = (List<TAData>) order.get("receivers");
				logger.debug(new StringBuilder("북리스트 사이즈 : [")
					.append(receivers).append("]").toString());
				if(receivers != null && receivers.size() > 0) {
					int idx = 0;
					for(TAData receiver : receivers) {
						//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
						if(receivers.size() == 1 && count > 1) {
							for(int i = 0; i < count; i++) {
								TAData trxRecvHis = new TAData(false);
								
								trxRecvHis.set("TRX_NO", 			trxNo);
								trxRecvHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
								trxRecvHis.set("SEQ_NO", 			(++idx));
								trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}

							}
						}
						else {
							TAData trxRecvHis = new TAData(false);
							
							trxRecvHis.set("TRX_NO", 			trxNo);
							trxRecvHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
							trxRecvHis.set("SEQ_NO", 			(++idx));
							trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
							trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
							
							try{
								dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
							} catch (Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
							 
						}
					}
				}
			}
		}
		
		//거래이력 INSERT
		TAData trxHis = new TAData(false);
		
		trxHis.set("TRX_NO", 			trxNo);
		trxHis.set("CH_CD", 			inputData.getString("channel"));
		trxHis.set("TRX_DIV_CD", 		"4");
		trxHis.set("BUY_DIV_CD", 		inputData.getString("buy_type"));
		
		trxHis.set("CUST_ID", 		inputData.getString("cid"));
		trxHis.set("EXT_ORDER_NO", 		inputData.getString("trx_no"));
		
		trxHis.set("PAY_DIV_CD", 		inputData.getString("pay_type"));
		trxHis.set("SEND_DIV_CD", 		sendType);
		trxHis.set("PAY_AMT", 			goodsPaymentAmount + boodsPaymentAmount);
		
		trxHis.set("GOODS_CNT", 		goodsCount);
		trxHis.set("PAY_METHOD_CNT", 	0);
		
		trxHis.set("TICKET_CNT", 		ticketCount);
		trxHis.set("STAT_CD", 			"1");
		trxHis.set("BUYER_NM", 			inputData.getString("buyer_name"));
		
		try{
			dao.insert("goods.insertTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		inputData.set("order_no", trxNo);
		inputData.set("payment_amt", goodsPaymentAmount + boodsPaymentAmount);
		
		if(orders != null && orders.size() > 0) {
			trxHis.set("TRX_DIV_CD", "1");
			//7. 티켓 발행
			ticketHis = this.issueTicketsNoTran(inputData, trxHis, null, null);
		}
		
		if(bookOrders != null && bookOrders.size() > 0) {
			trxHis.set("TRX_DIV_CD", "2");
			bookTicketHis = this.booksService.multiIssueTickets(inputData, trxHis);
				
			logger.debug(new StringBuilder("bookTickets : [")
				.append(bookTicketHis).append("]").toString());

		}
		//output data build
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();		//	결과 리턴값
		
		if(ticketHis.size() > 0) {
			for(TAData issueHis : ticketHis) {
				TAData issueRow = new TAData(false);
				issueRow.set("goods_code", issueHis.getString("CH_GOODS_CD"));
				issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
				issueRow.set("pin_no", issueHis.getString("PIN_NO"));
				issueRow.set("expire_date", issueHis.getString("EXP_DT"));
				issueRow.set("short_url", issueHis.getString("SHORT_URL"));
				
				outputList.add(issueRow.toMap());
			}
		}
		
		List<Map<String, Object>> bookOutputList = new ArrayList<Map<String, Object>>();		//	결과 리턴값
		
		if(bookTicketHis.size() > 0) {
			for(TAData bookIssueHis : bookTicketHis) {
				TAData issueRow = new TAData(false);
				issueRow.set("goods_code", bookIssueHis.getString("goods_code"));
				issueRow.set("book_issue_no", bookIssueHis.getString("book_issue_no"));
				issueRow.set("short_url", bookIssueHis.getString("short_url"));
				
				List<Map<String, Object>> bookOutputTicketList = new ArrayList<Map<String, Object>>();		//	결과 리턴값
				List<TAData> bookIssueList = (List<TAData>)bookIssueHis.get("tickets");
				for(TAData booksTicketHis : bookIssueList) {
					TAData bookTickettRow = new TAData(false);
					bookTickettRow.set("ticket_no", booksTicketHis.getString("TICKET_NO"));
					bookTickettRow.set("pin_no", booksTicketHis.getString("PIN_NO"));
					bookTickettRow.set("expire_date", booksTicketHis.getString("EXP_DT"));
					
					bookOutputTicketList.add(bookTickettRow.toMap());
				}

				issueRow.set("tickets", bookOutputTicketList);
				
				bookOutputList.add(issueRow.toMap());
			}
		}
		
		ticketInfo.set("trx_no", trxNo);
		ticketInfo.set("tickets", outputList);
		ticketInfo.set("bookTickets", bookOutputList);
		
		return ticketInfo;
	}
	
}
