package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.biz.shorturl.ShortUrlService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("booksService")
public class BooksService {

	private static final Logger logger = LoggerFactory.getLogger(BooksService.class);
	
	@Resource(name="commonService")
	private CommonService commonService;

	
	@Resource(name="dealService")
	private DealService dealService;
	
	@Resource(name="goodsService")
	private GoodsService goodsService;
	
	@Resource(name="shortUrlService")
	private ShortUrlService shortUrlService;
	

	@Resource(name="commonDao")
    private CommonDao dao;



	@Resource(name="config")
	Properties prop;
	
	private static Properties properties;

	@Resource(name="config")
    public void setPrivateProperties(Properties privateProperties) {
        properties = privateProperties;
    }
	

	/**
	 * 종합몰 도서 상품 리스트 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<TAData> getBooksList( TAData params ) {

		List<TAData> booksList = null;

		try {

			TAData queryParams = new TAData(false);

			queryParams.set("CH_CD", params.getString("channel"));

			//정렬유형, 조회유형 미지정 시 기본값 "1"
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if( StringUtils.isEmpty(sortType) ) sortType = "1";
			queryParams.set("SORT", sortType);

			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			if( StringUtils.isEmpty(queryType) ) queryType = "1";
			queryParams.set("QUERY", queryType);

			booksList = (List<TAData>)dao.selectList("books.selectBooksList", queryParams );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		return booksList;
	}

	/**
	 * 종합몰 도서 상품 정보 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TAData getBooksInfo( TAData params ) {

		TAData booksInfo = null;

		try {
			
			TAData queryParams = new TAData(false);
			
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("channel"))) ) queryParams.set("CH_CD", params.getString("channel"));
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("GOODS_STAT_CD"))) ) queryParams.set("STAT_CD", params.getString("GOODS_STAT_CD"));


			booksInfo = (TAData)dao.select("books.selectBooksInfo", queryParams );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}	

		return booksInfo;
	}

	/**
	 * 종합몰 도서 상품 사용 파트너 정보 등록 여부 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getBooksPrmsInfo( TAData params ) {

		int prmsCnt = 0;

		try {

			//도서 하부 상품정보
			TAData queryParams = new TAData(false);
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));


			List<TAData> bookGoodsList = (List<TAData>)dao.selectList("books.selectBookGoodsList", queryParams );

			for (int j = 0; j < bookGoodsList.size(); j++) {

				TAData bookGoodsInfo = (TAData)bookGoodsList.get(j);

				//제휴사 상품 정보
				TAData prmsParams = new TAData(false);
				prmsParams.set("CH_CD", bookGoodsInfo.getString("CH_CD"));
				prmsParams.set("GOODS_CD", bookGoodsInfo.getString("GOODS_CD"));

				TAData prmsGoodsInfo = (TAData)dao.select("books.selectBooksPrmsInfo", prmsParams );
				
				if(prmsGoodsInfo == null){

					logger.error("쿠폰북에 허가 되지 않은 상품이 포함되어 있습니다. 채널코드[" + bookGoodsInfo.getString("CH_CD") +"], 상품코드["+ bookGoodsInfo.getString("GOODS_CD")+ "]");

					prmsCnt++;
				}

			}

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		if(prmsCnt > 0) throw new ComBizException("G002");
		
	}
	
	/**
	 * 종합몰 도서 상품 하부 상품 정보 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<TAData> getBookGoodsList( TAData params ) {

		List<TAData> goodsList = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude"))) ) queryParams.set("LATI", StringUtils.trimToEmpty( params.getString("latitude")));
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude"))) ) queryParams.set("LONGI", StringUtils.trimToEmpty( params.getString("longitude")));

			//도서 하부 상품정보
			goodsList = (List<TAData>) dao.selectList("books.selectBooksDtlInfo", queryParams );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}		

		return goodsList;
	}
	
	/**
	 * 종합몰 도서 상품 거래정보 등록
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Transactional(rollbackFor=java.lang.Exception.class)
	public TAData registTrxHis( TAData params ) {

		TAData trxHis = null;

		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		
		if(logger.isInfoEnabled())
		{
			logger.info("새로운 거래번호가 생성되었습니다. ["+ trxNo +"]");
		}

		int goodsCount = 0;
		int ticketCount = 0;
		float paymentAmount = 0L;

		//배송유형
		String sendType = params.getString("send_type");

		List<TAData> orders = (List<TAData>)params.get("orders");

		if(orders != null && orders.size() > 0) {

			List<TAData> receivers = null;
			TAData trxBookGoodsHis =  null;
			TAData trxSendHis =  null;
			TAData trxRecvHis =  null;

			for (TAData orderRow : orders) {

				String bookGoodsCode = orderRow.getString("goods_code");
				float salePrice = orderRow.getFloat("sale_price");
				int count = orderRow.getInt("count");


				TAData booksInfo = this.getBooksInfo( orderRow );

				if( booksInfo == null  ){
					logger.warn( "invalid books code. [" + bookGoodsCode + "]" );
					throw new ComBizException("G001");
				}
				
				this.getBooksPrmsInfo( orderRow );

				//도서의 발송여부가 "Y" 인 경우 도서의 배송유형을 사용
				if(StringUtils.equals( booksInfo.getString("SEND_YN"), "Y" )) sendType = booksInfo.getString("SEND_DIV_CD");


				List<TAData> bookGoodsList = this.getBookGoodsList( orderRow );
				
				goodsCount++;
				ticketCount += (count * bookGoodsList.size());
				paymentAmount += salePrice;


				trxBookGoodsHis = new TAData(false);
				trxBookGoodsHis.set("TRX_NO", trxNo);
				trxBookGoodsHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
				trxBookGoodsHis.set("GOODS_CNT", count);
				trxBookGoodsHis.set("BOOK_GOODS_NM", booksInfo.getString("BOOK_GOODS_NM"));
				trxBookGoodsHis.set("SALE_PRICE", salePrice);

				try {

					//도서거래 상품이력 생성
					dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis );

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}

				if(!StringUtils.equals( sendType, "0" )){

					//주문 수신처 목록
					receivers = (List<TAData>)orderRow.get("receivers");

					if(receivers != null && receivers.size() > 0) {

						int idx = 0;

						int pGoodsCount = 0;

						for (TAData dRow : receivers) {


							//수신 정보가 한건이고, 수량이 1건 초과인 경우에 수량만큼 배송 수신처를 입력
							if(receivers.size() == 1 && count > 1 ){

								pGoodsCount = 0;

								while (pGoodsCount < count) {

									trxSendHis = new TAData(false);
									trxSendHis.set("TRX_NO", trxNo);
									trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
									trxSendHis.set("SEQ_NO", ++idx);
									trxSendHis.set("SEND_INFO", dRow.getString("recv_info"));
									trxSendHis.set("ETC_INFO", dRow.getString("etc_info"));

									try {

										//도서 거래 상품 배송 정보 생성
										dao.insert("books.insertTrxBookSendHis", trxSendHis );

									} catch (Exception e) {
										logger.error( "An error occurred during DB processing.", e );
										throw new ComBizException("C999");
									}

									pGoodsCount++;


								}

							} else {

								trxSendHis = new TAData(false);
								trxSendHis.set("TRX_NO", trxNo);
								trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
								trxSendHis.set("SEQ_NO", ++idx);
								trxSendHis.set("SEND_INFO", dRow.getString("recv_info"));
								trxSendHis.set("ETC_INFO", dRow.getString("etc_info"));

								try {

									//도서 거래 상품 배송 정보 생성
									dao.insert("books.insertTrxBookSendHis", trxSendHis );

								} catch (Exception e) {
									logger.error( "An error occurred during DB processing.", e );
									throw new ComBizException("C999");
								}

							}
						} //end of for

					} // end of if

				}

				//주문 수신처 목록
				receivers = (List<TAData>)orderRow.get("receivers");

				if(receivers != null && receivers.size() > 0) {

					int idx = 0;

					for (TAData dRow : receivers) {

						//수신 정보가 한건이고, 수량이 1건 초과인 경우에 수량만큼 수신처를 입력
						if(receivers.size() == 1 && count > 1 ){

							int pGoodsCount = 0;

							while (pGoodsCount < count) {

								trxRecvHis = new TAData(false);
								trxRecvHis.set("TRX_NO", trxNo);
								trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
								trxRecvHis.set("SEQ_NO", ++idx);
								trxRecvHis.set("RECV_INFO", dRow.getString("recv_info"));
								trxRecvHis.set("ETC_INFO", dRow.getString("etc_info"));

								try {

									//도서 거래 상품 수신처 정보 생성
									dao.insert("books.insertTrxBookRecvHis", trxRecvHis );

								} catch (Exception e) {
									logger.error( "An error occurred during DB processing.", e );
									throw new ComBizException("C999");
								}

								pGoodsCount++;

							}

						} else {

							trxRecvHis = new TAData(false);
							trxRecvHis.set("TRX_NO", trxNo);
							trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
							trxRecvHis.set("SEQ_NO", ++idx);
							trxRecvHis.set("RECV_INFO", dRow.getString("recv_info"));
							trxRecvHis.set("ETC_INFO", dRow.getString("etc_info"));

							try {

								//도서 거래 상품 수신처 정보 생성
								dao.insert("books.insertTrxBookRecvHis", trxRecvHis );

							} catch (Exception e) {
								logger.error( "An error occurred during DB processing.", e );
								throw new ComBizException("C999");
							}

						}

					} // end of for

				} // end of if
				
				//상품코드 - 상품 배송 정보
				if( StringUtils.equals( params.getString("delivery_yn"), "Y" ) ){
					
					try {
	
						//배송 상품 정보 생성
						TAData deliveryGoodsHis = new TAData();
						deliveryGoodsHis.set("ORDER_NO", trxNo);
						deliveryGoodsHis.set("GOODS_CD", bookGoodsCode);
												
						
						dao.update("goods.insertDeliveryGoodsInfo", deliveryGoodsHis );
	
					} catch (Exception e) {
						
						logger.error( "An error occurred during DB processing.", e );
						throw new ComBizException("C999");
					}
					
					//상품코드 - 옵션 
					List<TAData> options = (List<TAData>)orderRow.get("options");	
					
					logger.debug( "옵션 사이즈 : [" + (options == null ? 0 : options.size())  +"]" );		
					
					//옵션 정보 저장
					if(options != null && options.size() > 0) {
						
						for (TAData dlvyOptionRow : options) {
							
							TAData deliveryOptHis = new TAData(false);
							
							deliveryOptHis.set("ORDER_NO", trxNo);
							deliveryOptHis.set("GOODS_CD", dlvyOptionRow.getString("goods_code"));
							deliveryOptHis.set("OPTN_CD", dlvyOptionRow.getString("option_code"));
							deliveryOptHis.set("OPTN_VAL", dlvyOptionRow.getString("option_val"));
							
							try {
						
								dao.insert("goods.insertDeliveryOptInfo", deliveryOptHis );
							
							} catch (Exception e) {
								
								logger.error( "An error occurred during DB processing.", e );
								throw new ComBizException("C999");
						
							}
						} //end of for
						
					} // end of if
					
				}

			} // end of for.

		} // end of if


		//거래결제이력
		int payMethodCount = 0; 

		List<TAData> payments = (List<TAData>)params.get("payments");

		if(payments != null && payments.size() > 0) {

			TAData trxPayHis = null;

			for (TAData pRow : payments) {

				trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", pRow.getString("payment_id"));
				trxPayHis.set("PAY_AMT", pRow.getString("amount"));
				trxPayHis.set("PAY_STAT", "1");

				try {

					//거래 결제 이력 생성
					dao.insert("goods.insertTrxPayHis", trxPayHis );
					payMethodCount++;

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}

			} // end of for

		} // end of if


		trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo);
		trxHis.set("CH_CD", params.getString("channel"));
		trxHis.set("TRX_DIV_CD", "2");
		trxHis.set("BUY_DIV_CD", params.getString("buy_type"));
		trxHis.set("CUST_ID", params.getString("cid"));
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no")); //제휴사 거래번호
		trxHis.set("PAY_DIV_CD", params.getString("pay_type"));
		trxHis.set("SEND_DIV_CD", sendType);
		trxHis.set("PAY_AMT", paymentAmount);
		trxHis.set("GOODS_CNT", goodsCount);
		trxHis.set("PAY_METHOD_CNT", payMethodCount);
		trxHis.set("TICKET_CNT", ticketCount);
		trxHis.set("STAT_CD", "1");
		trxHis.set("BUYER_NM", params.getString("buyer_name"));


		try {

			//도서 거래 정보 생성
			dao.insert("goods.insertTrxHis", trxHis );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}
		
		//배송유형이 배송인 경우의 처리
		if( StringUtils.equals( params.getString("delivery_yn"), "Y" ) ){
		
			try {
		
				//배송 정보 생성
				TAData deliveryHis = new TAData();
				deliveryHis.set("ORDER_NO", trxNo);
				deliveryHis.set("AORDER_NM", params.getString("buyer_name"));
				deliveryHis.set("AORDER_TEL_NO", params.getString("aorder_tel_no"));
				deliveryHis.set("RECVER_NM", params.getString("recver_name"));
				deliveryHis.set("RECVER_TEL_NO", params.getString("recver_tel_no"));
				deliveryHis.set("POST_NO", params.getString("post_no"));
				deliveryHis.set("ADDR", params.getString("address"));
				
				
				dao.update("goods.insertDeliveryInfo", deliveryHis );
		
			} catch (Exception e) {
				
				logger.error( "An error occurred during DB processing.", e );
				throw new ComBizException("C999");
			}
			
		}

		return trxHis;
	}

	/**
	 * 도서 상품 쿠폰 발행
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Transactional(rollbackFor=java.lang.Exception.class)
	public List<TAData> issueTickets( TAData params, TAData trxHis ) {

		List<TAData> bookTickets = null;

		String trxNo = trxHis.getString("TRX_NO"); //거래번호

		trxHis.set("STAT_CD", "2"); //거래완료

		try {

			//거래 상태 변경
			dao.update("goods.updateTrxHis", trxHis );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}


		List<TAData> trxBookGoodsHisList = null; //거래상품 이력 정보
		try {

			//도서 거래상품 이력 조회
			trxBookGoodsHisList = (List<TAData>)dao.selectList("books.selectTrxBookGoodsHis", trxNo );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		List<TAData> tickets = null; //쿠폰 정보
		bookTickets = new ArrayList<TAData>();

		if(trxBookGoodsHisList != null && trxBookGoodsHisList.size() > 0) {

			for (TAData trxBookGoodsHis : trxBookGoodsHisList) {

				String bookGoodsCode = trxBookGoodsHis.getString("CH_BOOK_GOODS_CD");

				//도서 유효성 검증 및 정보 조회
				TAData queryParams = new TAData(false);
				queryParams.set("goods_code", bookGoodsCode);

				TAData booksInfo = this.getBooksInfo( queryParams );

				if( booksInfo == null  ){
					logger.warn( "invalid books code. [" + bookGoodsCode + "]" );
					throw new ComBizException("G001");
				}
				

				List<TAData> trxSendHisList = null; //배송처리 관련한 이력 정보

				try {

					//도서 거래 배송 정보 조회
					trxSendHisList = (List<TAData>)dao.selectList("books.selectTrxBookSendHis", trxBookGoodsHis );

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}

				TAData trxSendHis = null; //배송처리 관련한 이력 정보 한건
				
				logger.debug("상품 갯수 : [ " + trxBookGoodsHis.getInt("GOODS_CNT") + "]");

				//거래 상품 갯수만큼 쿠폰발행
				for (int i = 0; i < trxBookGoodsHis.getInt("GOODS_CNT"); i++) {


					trxSendHis = null;

					if(trxSendHisList != null && trxSendHisList.size() > 0){

						trxSendHis = (TAData)trxSendHisList.get(i);

					}

					//발행된 쿠폰 정보 리스트 업
					tickets = this.generateTickets( params, trxHis, booksInfo, trxBookGoodsHis, trxSendHis );

					for (TAData ticketInfo : tickets) {

						bookTickets.add(ticketInfo);
					}

				}
				
				//발행수량합산
				this.sumIssueCount(bookGoodsCode, trxBookGoodsHis.getInt("GOODS_CNT"));

			}

		}

		//거래결제이력 정보 상태값 변경

		List<TAData> payments = (List<TAData>)params.get("payments");

		if(payments != null && payments.size() > 0) {

			TAData trxPayHis = null;

			for (TAData pRow : payments) {

				trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", pRow.getString("payment_id"));
				trxPayHis.set("PAY_NO", pRow.getString("payment_no"));
				trxPayHis.set("PAY_STAT", "2");

				try {

					dao.insert("goods.updateTrxPayStatHis", trxPayHis );

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}


			} // end of for

		} // end of if


		TAData orderDlvyInfo;
		
		try {

			orderDlvyInfo = (TAData)dao.select("goods.selectOrderDvlyInfo", trxNo);
			
			if(orderDlvyInfo != null){
				
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", trxNo);
				dlvyParams.set("ORDER_STAT", "2");
				
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		//정산처리 대상 정보 조회
		List<TAData> feeInfo = (List<TAData>)dao.selectList("books.selectFeeInfo", trxHis );
		if(feeInfo.size() > 0){
			logger.debug("정산 처리 대상 브랜드가 포함");
			trxHis.set("STLT_YN", "N");
		} else {
			trxHis.set("STLT_YN", "E");
		}
		trxHis.set("CH_FEE", "0");	
		trxHis.set("BRND_FEE", "0");
		dao.update("goods.updateTrxStltYn",trxHis);

		return bookTickets;

	}

	
}
