package com.sytadex.biz.books;

import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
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

@Service("booksService")
public class BooksService {

    private static final Logger logger = LoggerFactory.getLogger(BooksService.class);

    @Resource(name = "commonDao")
    private CommonDao dao;

    public List<TAData> getIssueBookGoodsTicketList(TAData params) {
        List<TAData> issueGoodsList = null;
        try {
            TAData queryParams = new TAData(false);
            queryParams.set("TRX_NO", params.getString("TRX_NO"));
            queryParams.set("CH_BOOK_GOODS_CD", params.getString("CH_BOOK_GOODS_CD"));
            queryParams.set("GOODS_CD", params.getString("GOODS_CD"));
            queryParams.set("DISP_YN", "Y");

            // 외부 ID가 있을 경우에만 조회 조건에 추가한다.
            if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("EXT_ID")))) {
                queryParams.set("EXT_ID", StringUtils.trimToEmpty(params.getString("EXT_ID")));
            }
            issueGoodsList = dao.selectList("books.selectBookGoodsTicketByTrxNoList", queryParams);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
        return issueGoodsList;
    }


    /**
     * 도서 티켓 발행
     */
    @Transactional(rollbackFor = Exception.class)
    public TAData extRegistTrxHisMulti(TAData params) {

        String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");

        if (logger.isInfoEnabled()) {
            logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [").append(trxNo).append("]").toString());
        }

        int goodsCount = 0;
        int ticketCount = 0;

        float goodsPaymentAmount = 0;
        float boodsPaymentAmount = 0;

        String sendType = params.getString("send_type");

        List<TAData> bookOrders = new ArrayList<TAData>();
        List<TAData> bookTicketHis = new ArrayList<TAData>();
        TAData ticketInfo = new TAData();

        bookOrders = (List<TAData>) params.get("orders");

        if (bookOrders != null && bookOrders.size() > 0) {
            for (TAData orderRow : bookOrders) {

                String bookGoodsCode = orderRow.getString("goods_code");
                float salePrice = orderRow.getFloat("sale_price");
                int count = orderRow.getInt("count");
                orderRow.set("channel", params.getString("channel"));
                orderRow.set("GOODS_STAT_CD", "1");

                TAData booksInfo = getBooksInfo(orderRow);

				if (booksInfo == null) {
					logger.warn(new StringBuilder("invalid books code. [").append(bookGoodsCode).append("]").toString());
					throw new ComBizException("G001");
				}

				getBooksPrmsInfo(orderRow);

                // 상품에 배송여부가 포함되었을 경우 재설정한다.
                if (StringUtils.equals(booksInfo.getString("SEND_YN"), "Y")) {
                    // 도서에 저장된 배송 방법을 따라간다.
                    sendType = booksInfo.getString("SEND_DIV_CD");
                }

                goodsCount++;
                ticketCount += count * booksInfo.getInt("GOODS_CNT");
                boodsPaymentAmount += salePrice;

                TAData trxBookGoodsHis = new TAData(false);

                trxBookGoodsHis.set("TRX_NO", trxNo);
                trxBookGoodsHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
                trxBookGoodsHis.set("GOODS_CNT", count);
                trxBookGoodsHis.set("BOOK_GOODS_NM", booksInfo.getString("BOOK_GOODS_NM"));
                trxBookGoodsHis.set("SALE_PRICE", salePrice);

                try {
                    dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
                } catch (Exception e) {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }

				if (!StringUtils.equals(sendType, "0")) {
					List<TAData> receivers = (List<TAData>) orderRow.get("receivers");

					if (receivers != null && receivers.size() > 0) {
						int idx = 0;

						for (TAData receiverRow : receivers) {
							if (receivers.size() == 1 && count > 1) {

								for (int i = 0; i < count; i++) {
									TAData trxSendHis = new TAData(false);

									trxSendHis.set("TRX_NO", trxNo);
									trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
									trxSendHis.set("SEQ_NO", ++idx);
									trxSendHis.set("SEND_INFO", receiverRow.getString("recv_info"));
									trxSendHis.set("ETC_INFO", receiverRow.getString("etc_info"));

									try {
										dao.insert("books.insertTrxBookSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}

								}
							} else {
								TAData trxSendHis = new TAData(false);

								trxSendHis.set("TRX_NO", trxNo);
								trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
								trxSendHis.set("SEQ_NO", ++idx);
								trxSendHis.set("SEND_INFO", receiverRow.getString("recv_info"));
								trxSendHis.set("ETC_INFO", receiverRow.getString("etc_info"));

								try {
									dao.insert("books.insertTrxBookSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}

							}
						}

					}

				
				
				}
				
				List<TAData> receivers = (List<TAData>) orderRow.get("receivers");
				logger.debug(new StringBuilder("북리스트 사이즈 : [").append(receivers).append("]").toString());
	            if (receivers != null && receivers.size() > 0) {
	                int idx = 0;
	                
	                for (TAData receiverRow : receivers) {
	                    if (receivers.size() == 1 && count > 1) {
	                    
				    	    for (int i = 0; i < count; i++) {
	                    		TAData trxRecvHis = new TAData(false);

	                            trxRecvHis.set("TRX_NO", trxNo);
	                            trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
	                            trxRecvHis.set("SEQ_NO", ++idx);
	                            trxRecvHis.set("RECV_INFO", receiverRow.getString("recv_info"));
	                            trxRecvHis.set("ETC_INFO", receiverRow.getString("etc_info"));

	                            try {
	                                dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
	                            } catch (Exception e) {
	                                logger.error("An error occurred during DB processing.", e);
	                                throw new ComBizException("C999");
	                            }
	                            
	                    	}
				    } else {
	                    		TAData trxRecvHis = new TAData(false);

	                            trxRecvHis.set("TRX_NO", trxNo);
	                            trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
	                            trxRecvHis.set("SEQ_NO", ++idx);
	                            trxRecvHis.set("RECV_INFO", receiverRow.getString("recv_info"));
	                            trxRecvHis.set("ETC_INFO", receiverRow.getString("etc_info"));

	                            try {
	                                dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
	                            } catch (Exception e) {
	                                logger.error("An error occurred during DB processing.", e);
	                                throw new ComBizException("C999");
	                            }
	            	}
				}
	        }
				
			} // for

        } // if


        TAData trxHis = new TAData(false);

        trxHis.set("TRX_NO", trxNo);
        trxHis.set("CH_CD", params.getString("channel"));
        trxHis.set("TRX_DIV_CD", "2");
        trxHis.set("BUY_DIV_CD", params.getString("buy_type"));
        trxHis.set("CUST_ID", params.getString("cid"));
        trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));
        trxHis.set("PAY_DIV_CD", params.getString("pay_type"));
        trxHis.set("SEND_DIV_CD", sendType);
        trxHis.set("PAY_AMT", goodsPaymentAmount + boodsPaymentAmount);
        trxHis.set("GOODS_CNT", goodsCount);
        trxHis.set("PAY_METHOD_CNT", 0);
        trxHis.set("TICKET_CNT", ticketCount);
        trxHis.set("STAT_CD", "1");
        trxHis.set("BUYER_NM", params.getString("buyer_name"));

        try {
            dao.insert("goods.insertTrxHis", trxHis);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // 입력값에 매핑
        params.set("order_no", trxNo);
        params.set("payment_amt", goodsPaymentAmount + boodsPaymentAmount);

        trxHis.set("TRX_DIV_CD", "2");
        bookTicketHis = multiIssueTickets(params, trxHis);
        logger.debug(new StringBuilder("bookTickets : [").append(bookTicketHis).append("]").toString());

		List<Map<String, Object>> bookOutputList = new ArrayList<Map<String, Object>>();
		if (bookTicketHis.size() > 0) {
			for (TAData issueHis : bookTicketHis) {
				TAData issueRow = new TAData(false);

				issueRow.set("goods_code", issueHis.getString("goods_code"));
				issueRow.set("book_issue_no", issueHis.getString("book_issue_no"));
				issueRow.set("short_url", issueHis.getString("short_url"));

				List<Map<String, Object>> bookOutputTicketList = new ArrayList<Map<String, Object>>();

				List<TAData> bookIssueList = (List<TAData>) issueHis.get("tickets");

				for (TAData booksTicketHis : bookIssueList) {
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

		ticketInfo.set("trx_no", trxNo);
		ticketInfo.set("tickets", bookOutputList);

		return ticketInfo;
	}

	@Transactional(rollbackFor = Exception.class)
	public List<TAData> multiIssueTickets(TAData params, TAData trxHis) {

		String trxNo = trxHis.getString("TRX_NO");
		TAData booksInfo = null;
		List<TAData> trxBookGoodsHisList = null;
		List<TAData> trxSendHisList = null;
		TAData trxPayHis = null;
		TAData trxSendHis = null;
		List<TAData> payments = null;
		List<TAData> tickets = null;

		List<TAData> bookTickets = new ArrayList<TAData>();

		trxHis.set("STAT_CD", "2");

		try {
			dao.update("goods.updateTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		try {
			trxBookGoodsHisList = dao.selectList("books.selectTrxBookGoodsHis", trxNo);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (trxBookGoodsHisList != null && trxBookGoodsHisList.size() > 0) {
			for (TAData trxBookGoodsHis : trxBookGoodsHisList) {
				String bookGoodsCode = trxBookGoodsHis.getString("CH_BOOK_GOODS_CD");

				TAData queryParams = new TAData(false);
				queryParams.set("goods_code", bookGoodsCode);
				booksInfo = getBooksInfo(queryParams);

				if (booksInfo == null) {
					logger.warn(new StringBuilder("invalid books code. [").append(bookGoodsCode).append("]").toString());
					throw new ComBizException("G001");
				}

				try {
					trxSendHisList = dao.selectList("books.selectTrxBookSendHis", trxBookGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				logger.debug(new StringBuilder("상품 갯수 : [ ").append(trxBookGoodsHis.getInt("GOODS_CNT")).append("]").toString());

				for (int i = 0; i < trxBookGoodsHis.getInt("GOODS_CNT"); i++) {

					trxSendHis = null;

					if (trxSendHisList != null && trxSendHisList.size() > 0) {
						trxSendHis = trxSendHisList.get(i);
					}

					tickets = multiGenerateTickets(params, trxHis, booksInfo, trxBookGoodsHis, trxSendHis);
					for (TAData ticketInfo : tickets) {
						bookTickets.add(ticketInfo);
					}

				}
				// 발행 카운트 증가
				sumIssueCount(bookGoodsCode, trxBookGoodsHis.getInt("GOODS_CNT"));
			}
		}

		payments = (List<TAData>) params.get("payments");
		if (payments != null && payments.size() > 0) {
			for (TAData paymentRow : payments) {
				trxPayHis = new TAData(false);

				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", paymentRow.getString("payment_id"));
				trxPayHis.set("PAY_NO", paymentRow.getString("payment_no"));
				trxPayHis.set("PAY_STAT", "2");

				try {
					dao.insert("goods.updateTrxPayStatHis", trxPayHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}

		try {
			TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", trxNo);
			if (orderDlvyInfo != null) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", trxNo);
				dlvyParams.set("ORDER_STAT", "2");
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		List<TAData> feeInfo = dao.selectList("books.selectFeeInfo", trxHis);

		if (feeInfo.size() > 0) {
			// 정산로직 수행 필요함 (브랜드 판매 트렌젝션이 하나라도 있을 경우)
			logger.debug("정산 처리 대상 브랜드가 포함");
			trxHis.set("STLT_YN", "N");
		} else {
			trxHis.set("STLT_YN", "E");
		}
		trxHis.set("CH_FEE", "0");
		trxHis.set("BRND_FEE", "0");
		dao.update("goods.updateTrxStltYn", trxHis);

		return bookTickets;

	}

}
