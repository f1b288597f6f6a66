/*
 * Authorises a stamp and uses a ticket with it in one call. getStampNoUse authenticates the stamp
 * through CommonService and looks up the ticket history in GoodsService or BooksService by
 * ticket_type. It uses the ticket only if the history exists, the stamp's useYn is "Y" and the
 * stamp's brandId equals the ticket's BRND_ID.
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("managerService")
public class ManagerService {
	private static final Logger logger = LoggerFactory.getLogger(ManagerService.class);
	
	@Resource(name="commonDao")
	private CommonDao dao;
	
	@Resource(name="commonService")
	private CommonService commonService;

	@Resource(name="goodsService")
	private GoodsService goodsService;

	@Resource(name="booksService")
	private BooksService booksService;
	
	public TAData getStampNoUse(TAData params) {
		//스탬프 인증처리
		TAData pfResult = commonService.stampNoAuth(params);
		
		String ticketNo = params.getString("ticket_no");
		String ticketType = params.getString("ticket_type");
		
		//티켓 이력 확인
		TAData ticketHis = null;
		
		// ticket_type 1 selects goods tickets, and any other value, including null, selects book
		// tickets, both here and for the use call below.
		if (StringUtils.equals(ticketType, "1")) {
			ticketHis = goodsService.getTicketHis(params);
		} else {
			ticketHis = booksService.getBookTicketHis(params);
		}
		
		// The history lookup runs before the stamp status check, so a missing ticket reports G201
		// even when the stamp is suspended.
		if (ticketHis == null) {
			logger.warn(new StringBuilder("Not found ticket. [").append(ticketNo).append("]").toString());
			throw new ComBizException("G201");
		}
		
		//스탬프 사용 가능 여부가 "Y"가 아닐경우 예외 발생
		if (!StringUtils.equals(pfResult.getString("useYn"), "Y")) {
			logger.error("해당 스탬프는 사용이 정지 되었습니다.");
			throw new ComBizException("G220");
		}
		
		//스탬프 브랜드 ID vs 조회된 쿠폰 브랜드 ID
		//쿠폰 브랜드 ID와 일치하는 경우에만 사용처리 가능!
		if (!StringUtils.equals(pfResult.getString("brandId"), ticketHis.getString("BRND_ID"))) {
			logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
			throw new ComBizException("G219");
		}
		
		// The stamp number is stored as useInfo on the caller's own params object before the use
		// call.
		params.set("useInfo", pfResult.getString("stampNo"));
		
		//쿠폰 사용처리
		if (StringUtils.equals(ticketType, "1")) {
			goodsService.useTicket("2", params);
		} else {
			booksService.useTicket("2", params);
		}
		
		//결과 반환
		return pfResult;
	}
}
