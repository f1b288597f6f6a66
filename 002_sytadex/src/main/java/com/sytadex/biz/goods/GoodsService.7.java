package com.sytadex.biz.goods;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonLinkService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service covers gifticon goods registration, channel goods, and ticket use and cancellation.
 * Every transactional entry point rolls back on any exception, and DB failures reach the caller as
 * C999.
 */
@Service("goodsService")
public class GoodsService {
	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);

	@Resource(name = "booksService")
	private BooksService booksService;
	
	@Resource(name = "dealService")
	private DealService dealService;
	
	@Resource(name = "commonLinkService")
	private CommonLinkService commonLinkService;
	
	@Resource(name = "commonDao")
	private CommonDao dao;

	
	/* ------------------------------------------ 기프티콘 서비스 함수들 ---------------------------------------------------*/

	
	
	/**
	 * 상품정보 등록
	 * @param goodsInfo (organ_goods_cd, goods_nm, goods_price, goods_desc, img_url, img_dtl_url, use_noti, unsvc_noti, expire_div_cd, expire_days)
	 * @return goods_code
	 */
	@Transactional(rollbackFor = Exception.class)
	public String goodsInsert(TAData goodsInfo ) {
		
		//normal process (transaction)
		String goods_code = "";
        //이미 등록된 상품코드인지 확인
        if(StringUtils.isNotEmpty(goodsInfo.getString("organ_goods_cd")) && goodsInfo.getString("organ_goods_cd") != null)
        {
	        TAData tdata = dao.select("goods.selectGoodsByOrganGoodsCd", goodsInfo.getString("organ_goods_cd"));
	        if (tdata != null) {
	        	logger.error("이미 등록 되어 있습니다.");
				// This is thrown before the try block, so the caller receives G223. Inside the
				// try, every exception, ComBizException included, becomes C999.
				throw new ComBizException("G223");
		    }
        }
     
		try {
			String imgUrl = goodsInfo.getString("img_url");	//이미지 URL
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = "http://";
			}
			String imgDtlUrl = goodsInfo.getString("img_dtl_url");	//상세 이미지 URL
			if (StringUtils.isEmpty(imgDtlUrl)) {
				imgDtlUrl = "http://";
			}

			String expireDays = goodsInfo.getString("expire_days");	//유효기간(만료일자구분코드=2)
			String cnclExpireDays = goodsInfo.getString("cncl_expire_days"); //최소사용기한
			String brndFee = goodsInfo.getString("brand_fee");	//브랜드수수료

			//TODO: GOODS_PRICE_TAX 계산 필요
			TAData param = new TAData(false);
			param.set("GOODS_CD", goods_code);
			param.set("GOODS_NM", goodsInfo.getString("goods_nm"));						//상품명
			param.set("GOODS_PRICE", goodsInfo.getLong("goods_price"));					//상품가격
			param.set("GOODS_PRICE_TAX", 0);											//상품부가세
			//상품상태코드 (1:정상, 2:삭제, 9:보류)
			param.set("GOODS_STAT_CD", "1");
			
			param.set("GOODS_DESC", goodsInfo.getString("goods_desc"));					//상품설명
			param.set("IMG_URL", imgUrl);												//이미지URL
			param.set("IMG_DTL_URL", imgDtlUrl);										//상세이미지URL
			param.set("USE_NOTI", goodsInfo.getString("use_noti"));						//사용안내  
			param.set("UNSVC_NOTI", goodsInfo.getString("unsvc_noti"));					//사용불가지점안내
			param.set("GOODS_DIV_CD", "1");												//상품구분코드 (1:기프티콘, 2:도서권)
			param.set("GOODS_USE_CD", "1");												//사용처코드 (1:사용처명 2:조합형 3:전국)
			param.set("EXPIRE_DIV_CD", goodsInfo.getString("expire_div_cd"));			//만료일자구분코드 (1:발행일+유효기일, 2:고정일자)
			
			// An empty expire_days is stored as 0, while cncl_expire_days is passed through
			// unchanged.
			if (StringUtils.isEmpty(expireDays)) {
				expireDays = "0";
			}
			param.set("EXPIRE_DAYS", expireDays);		//유효기일(발행일+유효기일, 미체크시 유효기간0으로 테이블 등록)
			
			param.set("EXPIRE_DT", goodsInfo.getString("expire_dt"));					//만료일자(고정일자)
			param.set("BRND_ID", goodsInfo.getString("brand_id"));						//브랜드아이디
			
			//브랜드수수료
			if (StringUtils.isEmpty(brndFee)) {
				brndFee = "0";
			}
			
			param.set("BRND_FEE", brndFee);												//브랜드수수료
			param.set("ORGAN_CPN_CD", goodsInfo.getString("organ_goods_cd"));			//기관쿠폰코드

			param.set("CNCL_EXPIRE_DAYS", cnclExpireDays);								//최소사용기한
			param.set("PIN_NO_CRTE_DIV_CD", "1");										//PIN NO생성 구분코드(1:사용, 2:사용안함)
			param.set("DISP_BRND_NM", goodsInfo.getString("disp_brand_nm"));			//화면브랜드명
			
			//등록자ID가 넘어오지 않는 경우 채널코드로 등록
			if(StringUtils.isNotEmpty(goodsInfo.getString("reg_id")) && goodsInfo.getString("reg_id") != null)
			{
				param.set("REG_ID", goodsInfo.getString("reg_id"));
			}
			else 
			{
				// Without reg_id, the registrant is recorded as the channel code followed by " |
				// API연동".
				param.set("REG_ID", goodsInfo.getString("channel")+" | API연동");	//등록사용자ID(최소단위자원코드)
			}
			
			// GOODS_CD is sent empty. The returned code is whatever the insert statement leaves in
			// param under GOODS_CD, so this method returns "" unless the statement writes it back.
			dao.insert("goods.insertGoodsInfo", param);
	
			//입력 테이블에 입력된 상품코드 값을 리턴하기 위해서 값을 읽어줌
			goods_code = param.getString("GOODS_CD");
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return goods_code;
	}
	
	/**
	 * 채널별 상품정보 등록
	 * @param chGoodsInfo (goods_code, channel, goods_price, goods_desc, dc_rate, ch_fee, sales_st_dt, sales_en_dt)
	 * @return 채널상품코드
	 */
	@Transactional(rollbackFor = Exception.class)
	public String registChannelGoods(TAData chGoodsInfo ) {
		
		//채널상품 채번
		String chGoodsCd = "";
		
		try {
			chGoodsInfo.set("SEQ_DIV_CD", "1");	//채널상품코드 채번
			// SEQ_DIV_CD "1" is set on the caller's own object. The sequence statement must leave
			// SEQ_NO in chGoodsInfo, because the next step reads it from there.
			dao.insert("goods.getSeqNoInfo", chGoodsInfo);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// The code is "G", then DateUtil.getCurrentDate6(), then SEQ_NO left-padded to five
		// digits, so SEQ_NO 42 ends in "00042". leftPad never truncates, so a SEQ_NO of 100000 or
		// more makes the code one character longer.
		chGoodsCd = new StringBuilder().append("G")
				.append(DateUtil.getCurrentDate6())
				.append(StringUtils.leftPad(String.valueOf(chGoodsInfo.getLong("SEQ_NO")), 5, '0'))
				.toString(); 
		chGoodsInfo.set("chGoodsCd", chGoodsCd);
		
		logger.info(new StringBuilder().append("생성된 판매 상품 코드 [ ")
				.append(chGoodsCd)
				.append(" ]").toString());
		
		try {
			String sales_st_dt = chGoodsInfo.getString("sales_st_dt");	//영업시작일자
			if (StringUtils.isEmpty(sales_st_dt)) {
				sales_st_dt = DateUtil.getCurrentDate();
			}
			String ch_fee = chGoodsInfo.getString("ch_fee");	//채널수수료
			String sales_en_dt = chGoodsInfo.getString("sales_en_dt");	//영업종료일자
			if (StringUtils.isEmpty(sales_en_dt)) {
				// A missing sales end date defaults to 29991231, and a missing start date defaults
				// to today.
				sales_en_dt = "29991231";
			}
			
			TAData param = new TAData(false);
			param.set("CH_GOODS_CD", chGoodsCd);				//채널상품코드
			param.set("CH_CD", chGoodsInfo.getString("channel"));				//채널코드			
			param.set("GOODS_CD", chGoodsInfo.getString("goods_code"));		//상품코드
			param.set("SALES_PRICE", chGoodsInfo.getLong("goods_price"));		//판매가격
			param.set("SALES_PRICE_TAX", 0);									//판매부가세(수정필요)
			param.set("SALES_ST_DT", sales_st_dt);								//영업시작일자
			param.set("SALES_EN_DT", sales_en_dt);						//영업종료일자
			param.set("SEND_YN", "N");											//송신여부
			param.set("DC_RATE", chGoodsInfo.getString("dc_rate"));								//할인율
					
			if (StringUtils.isEmpty(ch_fee)) {
				ch_fee = "0";
			}
			param.set("CH_FEE", ch_fee);										//채널수수료
			param.set("CH_GOODS_DESC", chGoodsInfo.getString("goods_desc"));	//상품설명
			
			//등록자ID가 넘어오지 않는 경우 채널코드로 등록
			if(StringUtils.isNotEmpty(chGoodsInfo.getString("reg_id")) && chGoodsInfo.getString("reg_id") != null)
			{
				param.set("REG_ID", chGoodsInfo.getString("reg_id"));
			}
			else 
			{
				param.set("REG_ID", chGoodsInfo.getString("channel")+" | API연동");	//등록사용자ID(최소단위자원코드)
			}
			param.set("CONN_URL", "");//연동URL 채널 mapping 테이블에 등록할 것
			
			dao.insert("goods.insertChGoodsInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return chGoodsCd;
	}
	
	/**
	 * 상품정보 수정
	 * @param goodsInfo (goods_code, organ_goods_cd, stat_code, goods_nm, goods_price, goods_desc, img_url, img_dtl_url, use_noti, unsvc_noti, expire_div_cd, expire_days)
	 */
	@Transactional(rollbackFor = Exception.class)
	public void goodsUpdate(TAData goodsInfo) {
		
		try {
			
			//채널상품코드로 상품코드 조회
			String goodsCode = dao.selectString("goods.selectGoodsCodeByChGoodsCode", goodsInfo.getString("goods_code"));
			
			String imgUrl = goodsInfo.getString("img_url");	//이미지 URL
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = "http://";
			}
			String imgDtlUrl = goodsInfo.getString("img_dtl_url");	//상세 이미지 URL
			if (StringUtils.isEmpty(imgDtlUrl)) {
				imgDtlUrl = "http://";
			}
			String brndFee = goodsInfo.getString("brand_fee");	//브랜드수수료
			
			//TODO: GOODS_PRICE_TAX 계산 필요
			TAData param = new TAData(false);
			
			param.set("GOODS_CD", goodsCode);									//상품코드
			param.set("GOODS_NM", goodsInfo.getString("goods_nm"));				//상품명
			param.set("GOODS_PRICE", goodsInfo.getLong("goods_price"));			//상품가격
			param.set("GOODS_PRICE_TAX", 0);									//상품부가세
			param.set("GOODS_STAT_CD", goodsInfo.getString("stat_code"));		//상품상태코드 (1:정상, 2:삭제, 9:보류)
			param.set("GOODS_DESC", goodsInfo.getString("goods_desc"));			//상품설명
			
			param.set("IMG_URL", imgUrl);		//이미지URL
			
			param.set("IMG_DTL_URL", imgDtlUrl);									//상세이미지URL			
			param.set("USE_NOTI", goodsInfo.getString("use_noti"));				//사용안내
			param.set("UNSVC_NOTI", goodsInfo.getString("unsvc_noti"));			//사용불가지점안내
			param.set("GOODS_DIV_CD", "1");										//상품구분코드 (1:기프티콘, 2:도서권)
			param.set("GOODS_USE_CD", "1");										//사용처코드 (1:사용처명 2:조합형 3:전국)
			param.set("EXPIRE_DIV_CD", goodsInfo.getString("expire_div_cd"));	//만료일자구분코드 (1:발행일+유효기일, 2:고정일자)
			
			String expireDays = goodsInfo.getString("expire_days");	//유효기일(발행일+유효기일, 미체크시 유효기간0으로 테이블 등록)
			if (StringUtils.isEmpty(expireDays)) {
				expireDays = "0";
			}
			param.set("EXPIRE_DAYS", expireDays);				//유효기일(발행일+유효기일, 미체크시 유효기간0으로 테이블 등록)
			logger.error("EXPIRE_DAYS : " + expireDays );
			
			
			param.set("EXPIRE_DT", goodsInfo.getString("expire_dt"));			//만료일자(고정일자)
			
			//브랜드아이디(수정불가)
			
			if (StringUtils.isEmpty(brndFee)) {
				brndFee = "0";
			}
			param.set("BRND_FEE", brndFee);										//브랜드수수료
			param.set("ORGAN_CPN_CD", goodsInfo.getString("organ_goods_cd"));	//기관쿠폰코드			
				
			String cnclExpireDays = goodsInfo.getString("cncl_expire_days"); //최소사용기한
			param.set("CNCL_EXPIRE_DAYS", cnclExpireDays);			
			
			// Updates always set PIN_NO_CRTE_DIV_CD to 0 (not used), while goodsInsert sets 1.
			param.set("PIN_NO_CRTE_DIV_CD", "0");								//PIN NO생성 구분코드(1:사용, else 사용안함)
			param.set("DISP_BRND_NM", goodsInfo.getString("disp_brand_nm"));	//화면브랜드명
	
			dao.update("goods.updateGoodsInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	
	/**
	 * 채널별 상품정보 수정
	 * @param chGoodsInfo (goods_code(필수), goods_price, dc_rate, ch_fee(선택), goods_desc(선택), sales_st_dt(선택), sales_en_dt(선택))
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updateChannelGoods(TAData chGoodsInfo) {
		String chGoodsCd = chGoodsInfo.getString("goods_code");
		// chGoodsCd is written back onto the caller's object.
		chGoodsInfo.set("chGoodsCd", chGoodsCd);
		
		try {
			//영업시작일자
			String sales_st_dt = chGoodsInfo.getString("sales_st_dt");	
			if (StringUtils.isEmpty(sales_st_dt)) {
				sales_st_dt = DateUtil.getCurrentDate();
			}
			
			//채널수수료
			String ch_fee = chGoodsInfo.getString("ch_fee");	
			
			//영업종료일자
			String sales_en_dt = chGoodsInfo.getString("sales_en_dt");	
			// Omitted dates are reset to today and 29991231 rather than kept from the stored row.
			// SEND_YN is also reset to N on every update.
			if (StringUtils.isEmpty(sales_en_dt)) {
				sales_en_dt = "29991231";
			}
			
			TAData param = new TAData(false);
			param.set("CH_GOODS_CD", chGoodsCd);				//채널상품코드
			
			//판매가격
			param.set("SALES_PRICE", chGoodsInfo.getLong("goods_price"));		//판매가격
			
			param.set("SALES_PRICE_TAX", 0);									//판매부가세(수정필요)
			param.set("SALES_ST_DT", sales_st_dt);								//영업시작일자
			
			//영업종료일자
			param.set("SALES_EN_DT", sales_en_dt);
			param.set("SEND_YN", "N");											//송신여부
			param.set("DC_RATE", chGoodsInfo.getString("dc_rate"));				//할인율
			
			//채널수수료
			if (StringUtils.isEmpty(ch_fee)) {
				ch_fee = "0";
			}
			param.set("CH_FEE", ch_fee);										
			
			param.set("CH_GOODS_DESC", chGoodsInfo.getString("goods_desc"));	//상품설명
			
			param.set("CONN_URL", "");//연동URL 채널 mapping 테이블에 등록할 것
			
			dao.insert("goods.updateChGoodsInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return;
	}
	
	
	/**
	 * 쿠폰 발행
	 * @param issueParams 발행 요청 정보
	 * @param trxHis 거래 이력
	 * @return 발행된 쿠폰 목록
	 */
	@Transactional(rollbackFor = Exception.class)
	public List<TAData> authIssueTicket(TAData issueParams, TAData trxHis) {
		// The transaction spans the whole delegated call, so all issuing work commits or rolls
		// back together.
		return issueTicketsNoTran(issueParams, trxHis, null, null);
	}

	
	
	/**
	 * 복수쿠폰 사용처리
	 * @param useParams (tickets, useType, merchant, stamp, ticket_type)
	 * @return uses (use_no 목록)
	 */
	@Transactional(rollbackFor = Exception.class)
	public com.sytadex.common.util.TAData useTicketMulti(TAData useParams) {
		TAData response = new TAData();
		String ticketType = useParams.getString("ticket_type");
		String useNo = "";
		List<Map<String, Object>> listUses = new ArrayList<Map<String, Object>>();
		
		List<TAData> ticketList = (List<TAData>) useParams.get("tickets");
		
		if(ticketList != null && ticketList.size() > 0)
		{
			for (TAData tdata : ticketList) {
				TAData outParam = new TAData();
				
				// ticket_no is overwritten on the shared useParams on each pass, because
				// getTicketHis, getBookTicketHis and authUse read it from there.
				useParams.set("ticket_no", tdata.getString("ticket_no"));
				
				TAData ticketHis = null;
				
				// Ticket type 1 is handled here and type 2 by booksService. Any other type leaves
				// ticketHis null and ends in G201.
				if (StringUtils.equals(ticketType, "1")) {
					ticketHis = getTicketHis(useParams);
				} else if (StringUtils.equals(ticketType, "2")) {
					ticketHis = booksService.getBookTicketHis(useParams);
				}
				
				if (ticketHis == null) {
					//ticket not exist
					logger.warn(new StringBuilder().append("Not found ticket. [")
							.append(tdata.getString("ticket_no"))
							.append("]").toString());
					throw new ComBizException("G201");
				}
				
				logger.debug(new StringBuilder().append("인증구분 [").append(useParams.getString("auth_div_cd")).append("]").toString());
				
				//brandId가 SVC005 상품일 경우 브랜드 체크 skip
				if (StringUtils.equals(useParams.getString("auth_div_cd"), "1")	//인증구분코드(1:바코드, 2:이미지)
							|| 
					StringUtils.equals(useParams.getString("brandCheck"), "Y"))		//대표채널의 경우 브랜드 체크
				{	 
					logger.debug(new StringBuilder().append("브랜드 [").append(ticketHis.getString("BRND_ID")).append("], [").append(useParams.getString("brandId")).append("]").toString());
					
					// In this branch brand SVC005 skips the match. The image branch below gives no
					// such exemption.
					if (!StringUtils.equals(useParams.getString("brandId"), "SVC005") 
							&& !StringUtils.equals(useParams.getString("brandId"), ticketHis.getString("BRND_ID"))) {
						logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
						throw new ComBizException("G219");
					}			
				}	
				else if (StringUtils.equals(useParams.getString("auth_div_cd"), "2") 	//인증구분 2:이미지, 브랜드아이디가 있으면 브랜드 체크
						&& StringUtils.isNotEmpty(useParams.getString("brandId"))
						&& !StringUtils.equals(useParams.getString("brandId"), ticketHis.getString("BRND_ID")))
				{
					logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
					throw new ComBizException("G219");
				}
	
				//deal_yn이 없으면 거래구분코드로 결정
				//TRX_DIV_CD
				//		1:발행, 2:전송, 3:사용, 4:취소
				//		 5:거래(입금)종결, 6:거래(출금)종결, 7:거래임시(입금)종결, 8:거래임시(출금)종결
				//		 9:거래거절, 10:거래거절취소, 11:미입금종결
				if (StringUtils.isEmpty(useParams.getString("deal_yn")) || useParams.getString("deal_yn") == null) {
					String dealYn = "N";
					if (StringUtils.equals(ticketHis.getString("TRX_DIV_CD"), "3")) {
						dealYn = "Y";
					}				
					// deal_yn is written into the shared useParams. The value derived from the
					// first ticket's TRX_DIV_CD therefore stays in place for every later ticket in
					// the same call, and a value given by the caller is never overridden.
					useParams.set("deal_yn", dealYn);					
				}
				
		
				if (StringUtils.equals(ticketType, "1")) {				
					// Each ticket gets a fresh USE_NO, which is a UUID with its hyphens removed.
					useNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
					ticketHis.set("USE_NO", useNo);
					authUse(useParams.getString("useType"), useParams, ticketHis);
				} else if (StringUtils.equals(ticketType, "2")) {
					useNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
					ticketHis.set("USE_NO", useNo);
					booksService.authUse(useParams.getString("useType"), useParams, ticketHis);			
				}
				
				outParam.set("use_no", ticketHis.getString("USE_NO"));
				listUses.add(outParam.toMap());
			}
			
			//채널 연동 정보 처리
			commonLinkService.getChLinkInfo(useParams, "4");
			
			//사용번호 목록 응답
			response.set("uses", listUses);
		}
		else
		{
			// A missing or empty ticket list is rejected with P001 before anything is written.
			logger.warn("사용처리할 티켓 정보가 존재하지 않습니다.");
			throw new ComBizException("P001");
		}		
		
		return response;
	}
	
	/** 쿠폰 사용처리
	 * @param ticketHis
	 */
	public void authUse(String useType, TAData useParams, TAData ticketHis) {
		String ticketNo = useParams.getString("ticket_no");
				
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "2")) {
			//ticket is cancelled.
			logger.warn(new StringBuilder()
					.append("Invalid ticket status. [")
					.append(ticketNo)
					.append("][")
					.append(ticketHis.getString("STAT_CD"))
					.append("]").toString());
			throw new ComBizException("G202");
		}
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "3")) {
			//ticket is used.
			logger.warn(new StringBuilder()
					.append("Invalid ticket status. [")
					.append(ticketNo)
					.append("][")
					.append(ticketHis.getString("STAT_CD"))
					.append("]").toString());
			throw new ComBizException("G203");
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			// "NONE" (after trimming) means no expiry and is treated as 99991231. Any other value
			// must parse as yyyyMMdd, or the use fails with G204.
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				//만료일자가 없는 경우는 항상 유효하다.
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder().append("The format of the expire date is not correct. ticket=")
					.append(ticketNo)
					.append(", expire date=")
					.append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}
		
		Calendar calCurrent = Calendar.getInstance();
		calCurrent.setTimeInMillis(System.currentTimeMillis());
		Calendar calExpire = Calendar.getInstance();
		calExpire.setTime(expireDateTime);
		
		//만료일 당일까지는 사용 가능
		if (calExpire.before(calCurrent) && StringUtils.equals(DateUtil.getDateString(calExpire.getTime(), "yyyyMMdd")
				, DateUtil.getDateString(calCurrent.getTime(), "yyyyMMdd")) == false) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder().append("Coupon expire date is issued when no processing has elapsed. ticket=")
						.append(ticketNo)
						.append(", expire date=")
						.append(ticketHis.getString("EXP_DT")).toString());			
			}
			
			throw new ComBizException("G205");
		}
		
		ticketHis.set("STAT_CD", "3");		//쿠폰상태코드 (1:신규, 2:취소, 3:사용완료, 4:환불)
		// Stamp use (type 1) takes merchant and stamp as given. Other types fall back to the
		// ticket's brand as merchant and record useInfo as the stamp number.
		if (StringUtils.equals("1", useType)) {
			ticketHis.set("MCNT_ID", useParams.getString("merchant"));
			ticketHis.set("STAMP_NO", useParams.getString("stamp"));
		} else {
			if(StringUtils.isNotEmpty(useParams.getString("merchant")) && useParams.getString("merchant") != null)
			{
				ticketHis.set("MCNT_ID", useParams.getString("merchant"));
			}
			else
			{
				ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			}
			ticketHis.set("STAMP_NO", useParams.getString("useInfo"));
		}
		ticketHis.set("USE_DT",  useParams.getString("use_dt"));
		ticketHis.set("USE_TM",  useParams.getString("use_tm"));
		
		try {
			dao.update("goods.updateTicketHisForUse", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//trx_his(TRX_GOODS_HIS)
		try {
			String useDivInfo = "";
			if (StringUtils.equals("1", useType)) {
				useDivInfo = useParams.getString("stamp");
			} else if (StringUtils.equals("5", useType)) {
				// This reassignment only changes USE_DIV_CD in the history row. MCNT_ID and
				// STAMP_NO were already chosen above under the original type 5.
				if (StringUtils.isNotEmpty(useParams.getString("stamp"))) {
					//스탬프코드가 있을경우는 스탬프사용으로 변경함
					useType = "1";
				}
				useDivInfo = useParams.getString("useInfo"); 
			} else {
				useDivInfo = useParams.getString("useInfo");
			}
			
			ticketHis.set("TRX_DIV_CD",  "3");		//거래구분코드 (1:발행, 2:전송, 3:사용, 4:취소, 5:거래(입금)종결, 6:거래(출금)종결, 7:거래임시(입금)종결, 8:거래임시(출금)종결, 9:거래거절, 10:거래거절취소, 11:미입금종결)
			ticketHis.set("USE_DIV_CD",  useType);			
			ticketHis.set("USE_DIV_INFO",  useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//거래 처리
		if (StringUtils.equals(useParams.getString("deal_yn"), "Y")) {
			TAData dealParam = new TAData();
			dealParam.set("TICKET_NO", useParams.getString("ticket_no"));
			dealParam.set("TICKET_TYPE", useParams.getString("ticket_type"));
			dealParam.set("CH_GOODS_CD", useParams.getString("goods_code"));
			dealService.dealGoodsUseProc(dealParam);
		}
		
		//사용 건수 집계
		sumUseCount(ticketHis.getString("CH_GOODS_CD"), 1);
	}
	
	
	/**
	 * 사용 취소
	 * 
	 * @param useCancelParams (ticket_no, ticket_type, deal_yn, brandId, useType)
	 */
	@Transactional(rollbackFor = Exception.class)
	public void useCancel(TAData useCancelParams) {
		TAData ticketHis = null;
		TAData brndInfo = null;
		
		// Only type 1 is handled here. Every other ticket_type, including an empty one, goes to
		// booksService.
		if(StringUtils.equals(useCancelParams.getString("ticket_type"), "1")) { 
			ticketHis = getTicketHis(useCancelParams);
			if (ticketHis == null) {
				//ticket not exist
				logger.warn(new StringBuilder().append("Not found ticket. [")
						.append(useCancelParams.getString("ticket_no"))
						.append("]").toString());
				throw new ComBizException("G201");
			}
			
			//거래건인 경우 채널상품코드를 취득
			if(StringUtils.isNotEmpty(useCancelParams.getString("deal_yn")) && StringUtils.equals(useCancelParams.getString("deal_yn"), "Y"))
			{
				brndInfo = getBrndInfoByTicketNo(useCancelParams);
				useCancelParams.set("CH_GOODS_CD", brndInfo.getString("CH_GOODS_CD"));
			}
			
			// This is a strict match with no SVC005 exemption. A missing brandId matches only a
			// ticket with no BRND_ID.
			if (!StringUtils.equals(useCancelParams.getString("brandId"), ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219");
			}
	
			authUseCancel(useCancelParams.getString("useType"), useCancelParams, ticketHis);
		} else {
			ticketHis = booksService.getBookTicketHis(useCancelParams);
			if (ticketHis == null) {
				//ticket not exist
				logger.warn(new StringBuilder().append("Not found ticket. [")
						.append(useCancelParams.getString("ticket_no"))
						.append("]").toString());
				throw new ComBizException("G201");
			}
			
			//거래건인 경우 채널상품코드를 취득
			if(StringUtils.isNotEmpty(useCancelParams.getString("deal_yn")) && StringUtils.equals(useCancelParams.getString("deal_yn"), "Y"))
			{
				brndInfo = booksService.getBrndInfoByTicketNo(useCancelParams);
				useCancelParams.set("CH_GOODS_CD", brndInfo.getString("CH_GOODS_CD"));
			}
						
			if (!StringUtils.equals(useCancelParams.getString("brandId"), ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219");
			}
	
			booksService.authUseCancel(useCancelParams.getString("useType"), useCancelParams, ticketHis); 
		}

	}
	
}
