/*
 * Spring service behind the sales-channel incoming interface; it writes and reads channel,
 * product, PIN, partner-link and issuance data through CommonDao statements in the dist and goods
 * namespaces. Methods marked @Transactional roll back on any exception, and most database failures
 * are logged and rethrown as ComBizException with a code such as C999 or G104. Several flows rely
 * on the DAO writing generated keys back into the parameter object: getSeqNoInfo fills SEQ_NO,
 * insertGoodsInfo fills GOODS_CD and insertLargeIssueInfo fills SEQ_NO, and later steps read those
 * values. PIN numbers are encrypted through CommonService before lookup or storage, and they are
 * decrypted only when handed to GoodsService for ticket issuance.
 */
package com.sytadex.biz.distribute;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonLinkService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sales Channel Incoming Interface Service Class
 *
 */
@Service("distributeService")
public class DistributeService {

	/** logging 클래스 */
	private static final Logger logger = LoggerFactory.getLogger(DistributeService.class);

	/** 공통서비스 */
	@Resource(name = "commonService")
	private CommonService	commonService;

	/** 상품 서비스 */
	@Resource(name = "goodsService")
	private GoodsService	goodsService;

	/** Books 서비스 */
	@Resource(name = "booksService")
	private BooksService	booksService;

	/** 주문거래 서비스 */
	@Resource(name = "dealService")
	private DealService		dealService;

	/** 제휴사 연동 Service */
	@Resource(name = "commonLinkService")
	private CommonLinkService commonLinkService;

	/** DAO 라이브러리 */
	@Resource(name = "commonDao")
	private CommonDao		dao;

	/** Config */
	@Resource(name = "config")
	Properties prop;

	/**
	 * Copies the same injected config bean into the static properties field, which belongs to the
	 * class rather than to any single instance.
	 */
	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
		DistributeService.properties = privateProperties;
	}

	private static Properties properties;

	/**
	 * 유통채널 등록
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public String channelInsert(TAData params) {
		// The channel code comes from a generated UUID with its dashes stripped. It is stored as
		// CH_CD on every row written below and is also returned, so the caller receives the key of
		// the new channel.
		String channel = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");

		// Every step sits inside this try, including the inner IP inserts. Any failure, even the
		// inner C999 rethrow, therefore reaches the outer catch and is raised again as C999, and
		// the transaction rolls back the channel row as well.
		try {
			params.set("CH_CD", channel);
			params.set("CH_NM", params.getString("ch_nm"));
			params.set("CH_DIV_CD", params.getString("ch_div_cd"));
			params.set("CH_STAT_CD", params.getString("ch_stat_cd"));
			params.set("ST_DT", params.getString("st_dt"));

			String enDt = "";

			// When en_dt is empty or absent, the channel gets the fixed end date 29991231, so
			// EN_DT is never stored empty.
			if (StringUtils.isNotEmpty(params.getString("en_dt"))) {
				enDt = params.getString("en_dt");
			} else {
				enDt = "29991231";
			}

			params.set("EN_DT", enDt);
			// New channels always start with SEND_YN N, SEND_DIV_CD 0 and the short-URL and
			// duplicate-browse flags set to N. Callers cannot set these values through this
			// method.
			params.set("SEND_YN", "N");
			params.set("SEND_DIV_CD", "0");
			params.set("SHORT_URL_YN", "N");
			params.set("LARGE_SHORT_URL_YN", "N");
			params.set("BRWS_DUP_PERM_YN", "N");

			// The channel row is inserted before its IP rows, which carry the same CH_CD.
			dao.insert("dist.insertChInfo", params);

			// This is an unchecked cast. Each element must be a TAData with ip_addr, ip_div_cd and
			// ip_desc keys; any other element type fails inside the outer try and ends as C999.
			List<TAData> ips = (List<TAData>)params.get("ip_list");

			if ((ips != null) && (ips.size() > 0)) {
				for (TAData ipRow : ips) {
					TAData ipParam = new TAData(false);

					ipParam.set("CH_CD", channel);
					ipParam.set("IP_ADDR", ipRow.getString("ip_addr"));
					ipParam.set("IP_PERM_DIV_CD", ipRow.getString("ip_div_cd"));
					ipParam.set("IP_DESC", ipRow.getString("ip_desc"));

					try {
						dao.insert("dist.insertChIpInfo", ipParam);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");// DB 시스템 오류입니다
					}
				}
			}
            else {
				// With no ip_list, or an empty one, a single row with IP_ADDR ANY, IP_PERM_DIV_CD
				// 1 and description SYSTEM is stored. This way every new channel has at least one
				// IP row.
				TAData ipParam = new TAData(false);

				ipParam.set("CH_CD", channel);
				ipParam.set("IP_ADDR", "ANY");
				ipParam.set("IP_PERM_DIV_CD", "1");
				ipParam.set("IP_DESC", "SYSTEM");

				try {
					dao.insert("dist.insertChIpInfo", ipParam);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");// DB 시스템 오류입니다
				}
            }

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");// DB 시스템 오류입니다
		}

		// This line is reached only when all inserts succeeded, and the returned code is the same
		// value written to CH_CD.
		return channel;
	}

	/**
	 * 유통채널 수정
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void channelUpdate(TAData params) {
		// Unlike channelInsert, the channel code comes from the caller's channel key. Only the
		// name and status are set for updateChInfo; division code, dates and send flags are not
		// passed.
		String channel = params.getString("channel");

		try {
			params.set("CH_CD", channel);
			params.set("CH_NM", params.getString("ch_nm"));
			params.set("CH_STAT_CD", params.getString("ch_stat_cd"));

			// The update statement runs through dao.insert. The statement ID decides which SQL
			// runs, not the DAO method name.
			dao.insert("dist.updateChInfo", params);

			List<TAData> ips = (List<TAData>)params.get("ip_list");

			if ((ips != null) && (ips.size() > 0)) {
				// Existing IP rows are deleted only when a non-empty list replaces them. The
				// delete receives the bare channel code string rather than a TAData.
				dao.delete("dist.deleteChIpInfo", channel);

				for (TAData ipRow : ips) {
					TAData ipParam = new TAData(false);

					ipParam.set("CH_CD", channel);
					ipParam.set("IP_ADDR", ipRow.getString("ip_addr"));
					ipParam.set("IP_PERM_DIV_CD", ipRow.getString("ip_div_cd"));
					ipParam.set("IP_DESC", ipRow.getString("ip_desc"));

					try {
						dao.insert("dist.insertChIpInfo", ipParam);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");// DB 시스템 오류입니다
					}
				}
			}
            else {
				// With no list, existing IP rows are kept and one more ANY/SYSTEM row is added
				// next to them. Each update sent without ip_list therefore inserts another such
				// row.
				TAData ipParam = new TAData(false);

				ipParam.set("CH_CD", channel);
				ipParam.set("IP_ADDR", "ANY");
				ipParam.set("IP_PERM_DIV_CD", "1");
				ipParam.set("IP_DESC", "SYSTEM");

				try {
					dao.insert("dist.insertChIpInfo", ipParam);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");// DB 시스템 오류입니다
				}
            }

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");// DB 시스템 오류입니다
		}
	}

	/**
	 * 상품등록
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public TAData goodsInsert(TAData params) {
		// Collects goodsCd after the product insert and chGoodsCd after the sales-product insert;
		// the caller receives both.
		TAData result = new TAData();
		String goodsCd = "";

		// A supplier-managed product code, when given, must not already map to a product. G223 is
		// thrown outside any try, so it reaches the caller unchanged instead of being turned into
		// C999.
		if ( StringUtils.isNotEmpty(params.getString("organ_goods_cd")) && params.getString("organ_goods_cd") != null ) {
			TAData goodsInfo = dao.select("dist.selectGoodsByOrganGoodsCd", params.getString("organ_goods_cd"));

			if ( goodsInfo != null ) {
                logger.error("이미 등록 되어 있습니다.");
                throw new ComBizException("G223");//이미 등록 되어 있습니다
			}
		}

		try {
			String imgUrl = params.getString("img_url");
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = "http://";
			}

			String imgDtlUrl = params.getString("img_dtl_url");
			if (StringUtils.isEmpty(imgDtlUrl)) {
				imgDtlUrl = "http://";
			}

			// 유효기간일수
			String expireDays = params.getString("expire_days");

			// 환불가능기간일수
			String cnclExpireDays = params.getString("cncl_expire_days");

			// 제조사수수료율
			String brndFee = params.getString("brand_fee");

			// A fresh TAData, so only the columns listed here reach insertGoodsInfo and nothing
			// else from the request leaks in.
			TAData goodsParams = new TAData(false);

			goodsParams.set("GOODS_NM", params.getString("goods_nm"));	// 상품명
			goodsParams.set("BRND_ID", params.getString("brand_id"));	// 브랜드 ID
			// Empty brand-fee and expire-day values default to the string 0. cncl_expire_days has
			// no default and is passed through exactly as received.
			if (StringUtils.isEmpty(brndFee)) {
				brndFee = "0";
			}
			goodsParams.set("BRND_FEE", brndFee);	// 브랜드수수료율
			goodsParams.set("GOODS_PRICE", params.getLong("goods_price"));	// 공급가격
			goodsParams.set("GOODS_STAT_CD", params.getString("goods_stat_cd"));	// 상태코드
			goodsParams.set("EXPIRE_DIV_CD", params.getString("expire_div_cd"));	// 유효기간구분코드
			if (StringUtils.isEmpty(expireDays)) {
				expireDays = "0";
			}
			goodsParams.set("EXPIRE_DAYS", expireDays);	// 유효기간일수
			goodsParams.set("EXPIRE_DT", params.getString("expire_dt"));	// 유효기간일자
			goodsParams.set("GOODS_PRICE_TAX", 0);	// 공급가격부가세
			goodsParams.set("IMG_URL", imgUrl);	// 대표 이미지 / http:// 로 시작하는 경우 -> 이미지 없음
			goodsParams.set("IMG_DTL_URL", imgDtlUrl);	// 대표 상세 이미지 / http:// 로 시작하는 경우 -> 이미지 없음
			goodsParams.set("GOODS_DESC", params.getString("goods_desc"));	// 상품설명
			goodsParams.set("USE_NOTI", params.getString("use_noti"));	// 법적고지
			goodsParams.set("UNSVC_NOTI", params.getString("unsvc_noti"));	// 서비스지역고지
			// Products created through this interface always get GOODS_DIV_CD 1 and GOODS_USE_CD
			// 1.
			goodsParams.set("GOODS_DIV_CD", "1");	// 상품 구분 코드
			goodsParams.set("GOODS_USE_CD", "1");	// 상품사용코드
			goodsParams.set("ORGAN_CPN_CD", params.getString("organ_goods_cd"));	// 제공사 관리상품코드
			goodsParams.set("CNCL_EXPIRE_DAYS", cnclExpireDays);	// 환불가능기간일수
			goodsParams.set("PIN_NO_CRTE_DIV_CD", params.getString("pin_crte_div_cd"));	// 핀번호생성구분코드
			goodsParams.set("DISP_BRND_NM", params.getString("disp_brand_nm"));	// 표시브랜드명
			goodsParams.set("SUPY_CD", params.getString("supy_cd"));	// 구매처코드
			goodsParams.set("SUPY_NM", params.getString("supy_nm"));	// 구매처명

			// Purchase price is stored only when pin_crte_div_cd is 1 or 3. For any other value
			// PURC_PRICE is left unset on the insert parameters.
			if ( StringUtils.equals(params.getString("pin_crte_div_cd"), "1") || StringUtils.equals(params.getString("pin_crte_div_cd"), "3") ) {
				goodsParams.set("PURC_PRICE", params.getLong("purc_price"));	// 매입가격
			}

			// With no reg_id, the registrant becomes the channel code followed by the suffix " |
			// API연동".
			if ( StringUtils.isNotEmpty(params.getString("reg_id")) && params.getString("reg_id") != null ) {
				goodsParams.set("REG_ID", params.getString("reg_id"));           // 등록자
			} else {
				goodsParams.set("REG_ID", params.getString("channel") + " | API연동");           // 등록자
			}

			// For pin_crte_div_cd 2, both stock counters start at 0. Other values leave
			// GOODS_TOT_CNT and GOODS_REMAIN_CNT unset.
			if ( StringUtils.equals(params.getString("pin_crte_div_cd"), "2") ) {
				goodsParams.set("GOODS_TOT_CNT", 0);	// 상품총수량
				goodsParams.set("GOODS_REMAIN_CNT", 0);	// 상품남은수량
			}

			// insertGoodsInfo writes the generated product code back into goodsParams under
			// GOODS_CD. The next line depends on that, and the code flows into the description
			// images, the sales product and the channel link.
			dao.insert("dist.insertGoodsInfo", goodsParams);

			goodsCd = goodsParams.getString("GOODS_CD");

			result.set("goodsCd", goodsCd);

            //상품설명 이미지등록
			List<TAData> descs = (List<TAData>)params.get("desc_img_list");

    		// Each desc_img_list entry becomes a description image row with IMG_DIV_CD 3 and
    		// GOODS_DIV_CD 1. goodsUpdate deletes and rewrites rows with these same two codes.
    		if ((descs != null) && (descs.size() > 0)) {
    			for (TAData descRow : descs) {
    				TAData descParams = new TAData(false);

    				descParams.set("GOODS_CD", goodsCd);
    				descParams.set("IMG_URL", descRow.getString("desc_img_url"));	// url
    				descParams.set("IMG_DIV_CD", "3");	// 이미지구분값
    				descParams.set("GOODS_DIV_CD", "1");	// 상품구분값

    				dao.insert("dist.insertDescImgInfo", descParams);
    			}
    		}

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");// DB 시스템 오류입니다
		}

		// CH_GOODS_CD 생성(사내 관리용)
		params.set("SEQ_DIV_CD", "1");

		// getSeqNoInfo with SEQ_DIV_CD 1 stores the next sequence value in params under SEQ_NO.
		// Because it runs on the caller's params, SEQ_DIV_CD, SEQ_NO and chGoodsCd remain in that
		// object after the call.
		try {
			dao.insert("dist.getSeqNoInfo", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");//DB 시스템 오류입니다
		}
		// The sales product code is G, then DateUtil.getCurrentDate6(), then SEQ_NO left-padded
		// with zeros to five characters. SEQ_NO 42 gives G, the date part and 00042. A six-digit
		// SEQ_NO such as 123456 is kept whole, making the code one character longer.
		String chGoodsCd = "G" + DateUtil.getCurrentDate6() + StringUtils.leftPad(String.valueOf(params.getLong("SEQ_NO")),5,'0');
		params.set("chGoodsCd", chGoodsCd);
		logger.info("생성된 판매 상품 코드 [ " + chGoodsCd + " ]");

		try {
			// An empty sales start date defaults to DateUtil.getCurrentDate(), and an empty end
			// date defaults to 29991231, the same end date channelInsert uses.
			String salesStDt = params.getString("sales_st_dt");
			if (StringUtils.isEmpty(salesStDt)) {
				salesStDt = DateUtil.getCurrentDate();
			}

            String chFee = params.getString("ch_fee");
            String salesEnDt = params.getString("sales_en_dt");
			if (StringUtils.isEmpty(salesEnDt)) {
				salesEnDt = "29991231";
			}

    		TAData chGoodsParams = new TAData(false);

    		chGoodsParams.set("CH_GOODS_CD", chGoodsCd);	// 판매 상품 코드
			chGoodsParams.set("CH_CD", params.getString("channel"));	// 유통코드
    		chGoodsParams.set("GOODS_CD", goodsCd);	// 상품코드
    		// The sales price is the same goods_price used as the supply price, with tax and
    		// discount rate fixed at 0. An empty ch_fee defaults to 0.
    		chGoodsParams.set("SALES_PRICE", params.getLong("goods_price"));	// 판매가격
    		chGoodsParams.set("SALES_PRICE_TAX", 0);	// 판매부가세
			chGoodsParams.set("SALES_ST_DT", salesStDt);	// 상품판매시작일자
    		chGoodsParams.set("SALES_EN_DT", salesEnDt);	// 상품판매종료일자
    		chGoodsParams.set("SEND_YN", "N");	// 전송여부
    		chGoodsParams.set("SEND_DIV_CD", "0");	// 전송구분코드
    		chGoodsParams.set("DC_RATE", "0");	// 할인율
    		if (StringUtils.isEmpty(chFee)) {
    	    	chFee = "0";
        	}
    		chGoodsParams.set("CH_FEE", chFee);	// 수수료율
            chGoodsParams.set("CH_GOODS_DESC", params.getString("goods_desc"));//비고
            // Unlike the product row, the sales product's registrant always takes the
            // channel-plus-suffix form, even when reg_id was sent.
            chGoodsParams.set("REG_ID", params.getString("channel") + " | API연동");// 등록자
            chGoodsParams.set("CONN_URL", "");// 연결url

    		dao.insert("goods.insertChGoodsInfo", chGoodsParams);

			// 판매 상품 코드
    		result.set("chGoodsCd", chGoodsCd);
    		// goodsCd is read back from chGoodsParams, where it was set a few lines above, so it
    		// still holds the product code returned by insertGoodsInfo.
    		goodsCd = chGoodsParams.getString("GOODS_CD");

    	} catch (Exception e) {
    		logger.error("An error occurred during DB processing.", e);
    		throw new ComBizException("C999");//DB 시스템 오류입니다
		}



        //판매자 상품 생성
        try {
    		// The last step links the channel to the product through insertChPrmsGoodsInfo. All
    		// blocks share one transaction, so a failure here also undoes the product, image and
    		// sales product rows.
    		TAData prmsParams = new TAData(false);
            prmsParams.set("CH_CD", params.getString("channel"));
            prmsParams.set("GOODS_CD", goodsCd);

    		dao.insert("goods.insertChPrmsGoodsInfo", prmsParams);

    	} catch (Exception e) {
    		logger.error("An error occurred during DB processing.", e);
    		throw new ComBizException("C999");//DB 시스템 오류입니다
		}

		// The returned data carries goodsCd and chGoodsCd only; the product's own data is not
		// echoed back.
		return result;
	}

	/**
	 * 상품 수정
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void goodsUpdate(TAData params) {
		// The product is addressed by goods_cd with no existence check first. The supplier code,
		// supplier fields, purchase price, stock counts and registrant are not part of this
		// update.
		String goodsCd = params.getString("goods_cd");

		try {
			String imgUrl = params.getString("img_url");
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = "http://";
			}

			String imgDtlUrl = params.getString("img_dtl_url");
			if (StringUtils.isEmpty(imgDtlUrl)) {
				imgDtlUrl = "http://";
			}

			// 유효기간일수
			String expireDays = params.getString("expire_days");

			// 환불가능기간일수
			String cnclExpireDays = params.getString("cncl_expire_days");

			// 제조사수수료율
			String brndFee = params.getString("brand_fee");

			TAData goodsParams = new TAData(false);

			goodsParams.set("GOODS_CD", goodsCd);	// 상품코드
			goodsParams.set("GOODS_NM", params.getString("goods_nm"));	// 상품명
			goodsParams.set("BRND_ID", params.getString("brand_id"));	// 브랜드 ID
			if (StringUtils.isEmpty(brndFee)) {
				brndFee = "0";
			}
			goodsParams.set("BRND_FEE", brndFee);	// 브랜드수수료율
			goodsParams.set("GOODS_PRICE", params.getLong("goods_price"));	// 공급가격
			goodsParams.set("GOODS_STAT_CD", params.getString("goods_stat_cd"));	// 상태코드
			goodsParams.set("EXPIRE_DIV_CD", params.getString("expire_div_cd"));	// 유효기간구분코드
			if (StringUtils.isEmpty(expireDays)) {
				expireDays = "0";
			}
			goodsParams.set("EXPIRE_DAYS", expireDays);	// 유효기간일수
			goodsParams.set("EXPIRE_DT", params.getString("expire_dt"));	// 유효기간일자
			goodsParams.set("IMG_URL", imgUrl);	// 대표 이미지 / http:// 로 시작하는 경우 -> 이미지 없음
			goodsParams.set("IMG_DTL_URL", imgDtlUrl);	// 대표 상세 이미지 / http:// 로 시작하는 경우 -> 이미지 없음
			goodsParams.set("GOODS_DESC", params.getString("goods_desc"));	// 상품설명
			goodsParams.set("USE_NOTI", params.getString("use_noti"));	// 법적고지
			goodsParams.set("UNSVC_NOTI", params.getString("unsvc_noti"));	// 서비스지역고지
			goodsParams.set("CNCL_EXPIRE_DAYS", cnclExpireDays);	// 환불가능기간일수
			goodsParams.set("PIN_NO_CRTE_DIV_CD", params.getString("pin_crte_div_cd"));	// 핀번호생성구분코드
			goodsParams.set("DISP_BRND_NM", params.getString("disp_brand_nm"));	// 표시브랜드명

 			dao.update("dist.updateGoodsInfo", goodsParams);

            // All description images with IMG_DIV_CD 3 and GOODS_DIV_CD 1 are deleted before the
            // list is re-inserted. An empty or missing desc_img_list therefore leaves the product
            // with none.
            TAData delParams = new TAData();

            delParams.set("GOODS_CD", goodsCd);
            delParams.set("IMG_DIV_CD", "3");
            delParams.set("GOODS_DIV_CD", "1");

            dao.delete("dist.deleteDescImgInfo", delParams);


            List<TAData> descs = (List<TAData>)params.get("desc_img_list");

    		if ((descs != null) && (descs.size() > 0)) {
    			for (TAData descRow : descs) {
    				TAData descParams = new TAData(false);

    				descParams.set("GOODS_CD", goodsCd);
    				descParams.set("IMG_URL", descRow.getString("desc_img_url"));	// url
    				descParams.set("IMG_DIV_CD", "3");	// 이미지구분값
    				descParams.set("GOODS_DIV_CD", "1");	// 상품구분값

    				dao.insert("dist.insertDescImgInfo", descParams);
    			}
    		}

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");// DB 시스템 오류입니다
		}
	}

	/**
	 * PIN 등록
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void goodsPinInsert(TAData params) {
		// Registers an explicit list of PINs for a product the channel owns. It checks the
		// product, finds or creates a PIN management code, and stores each encrypted PIN. On the
		// first registration it also places the PINs on the channel's sales product and sets their
		// state.
		String channel = params.getString("channel");
		String pinMngCd = "";

		TAData queryParams = new TAData(false);

		queryParams.set("CH_CD", params.getString("channel"));
		queryParams.set("GOODS_CD", params.getString("goods_cd"));

		// The product is looked up by channel and product code together, so a product under
		// another channel yields G001.
		TAData goodsInfo = dao.select("dist.selectGoodsInfo", queryParams);

		if ( goodsInfo == null ) {
			logger.error("상품 정보가 존재하지 않습니다.");
			throw new ComBizException("G001");//상품 정보가 존재하지 않습니다.
		}

		// pinRegInfo steers the rest of the method. Null means the product has no PIN registration
		// yet, which creates a new management code and also fills the sales-product PIN rows
		// further down.
		TAData pinRegInfo = dao.select("dist.selectGoodsPinRegInfo", queryParams);

		// The registration round is read once, before any insert, and is shared by every PIN row
		// and by the status update.
		String pinRound = dao.selectString("dist.selectPinRoundSeqNo", params.getString("goods_cd"));

		if ( pinRegInfo == null ) {
			// PIN 관리 코드 생성
			try {
				// SEQ_DIV_CD 5 draws the sequence for PIN management codes. The code is PN, the
				// date part and SEQ_NO padded to five digits; for example, SEQ_NO 7 gives PN, the
				// date part and 00007.
				params.set("SEQ_DIV_CD", "5");
				dao.insert("dist.getSeqNoInfo", params);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");//DB 시스템 오류입니다
			}

			pinMngCd = "PN" + DateUtil.getCurrentDate6() + StringUtils.leftPad(String.valueOf(params.getLong("SEQ_NO")),5,'0');

			logger.info("생성된 핀 관리 코드 [ " + pinMngCd + " ]");
		} else {
			pinMngCd = pinRegInfo.getString("PIN_MNG_NO");
		}

		List<TAData> pins = (List<TAData>)params.get("pin_list");

		if ((pins != null) && (pins.size() > 0)) {
			for (TAData pinRow : pins) {
				// Each PIN is encrypted before the duplicate check, because stored PIN_NO values
				// are in encrypted form. Any match aborts the whole list with G106, naming the
				// plain PIN, and the transaction undoes the rows already inserted.
				int pinCnt = dao.selectInt("dist.selectGoodsPinCount", commonService.getEncStr(pinRow.getString("pin_no")));

				if ( pinCnt > 0 ) {
					logger.error("PIN 번호가 존재 합니다.");
					throw new ComBizException("G106", "이미 등록 된 핀번호가 존재 합니다.[" + pinRow.getString("pin_no") + "]");
				}

				try {
					TAData pinParams = new TAData(false);

					pinParams.set("PIN_MNG_NO", pinMngCd);	// PIN 관리번호
					pinParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드
					pinParams.set("PIN_NO", commonService.getEncStr(pinRow.getString("pin_no")));	// 핀번호
					pinParams.set("PIN_STAT_CD", "1");	// 핀상태코드
					pinParams.set("SUPY_CD", params.getString("supy_cd"));	// 구매처코드
					// PURC_PRICE is passed as a string here, while goodsPinAppInsert reads
					// purc_price with getLong.
					pinParams.set("PURC_PRICE", params.getString("purc_price"));	// 매입가격
					pinParams.set("EXPIRE_DIV_CD", params.getString("expire_div_cd"));	// 유효기간구분코드
					pinParams.set("EXPIRE_DT", params.getString("expire_dt"));	// 유효기간
					pinParams.set("REG_ID", params.getString("mng_id"));	// 등록자
					pinParams.set("REG_ROUND", pinRound);	// 등록회차

					dao.insert("dist.insertGoodsPinInfo", pinParams);

				} catch (Exception e) {
		        	logger.error("핀업로드 중 에러가 발생 하였습니다.", e);
		        	throw new ComBizException("G104");//핀업로드 중 에러가 발생 하였습니다.
		        }

			}

			// This second pass runs only on the first registration. It checks each encrypted PIN
			// against the sales-product PIN count and stops with P001 on any hit.
			if ( pinRegInfo == null ) {
				for (TAData pinRow : pins) {
					int pinCnt = dao.selectInt("dist.selectChGoodsPinCount", commonService.getEncStr(pinRow.getString("pin_no")));

					if ( pinCnt > 0 ) {
				        //핀번호가 판매상품에 존재 합니다.
						logger.error("PIN 번호가 판매상품에 존재 합니다.");

						throw new ComBizException("P001");
					}

					try {
						TAData pinParams = new TAData(false);

						pinParams.set("CH_CD", channel);	// 유통코드
						// GOODS_CD here receives the sales product code CH_GOODS_CD from
						// goodsInfo. The status update right after uses the product code goods_cd
						// instead.
						pinParams.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));	// 상품코드
						pinParams.set("PIN_NO", commonService.getEncStr(pinRow.getString("pin_no")));	// 핀번호
						pinParams.set("ETC_INFO", params.getString("etc_info"));	// 기타정보
						pinParams.set("ISSUE_YN", "N");	// 발권여부
						pinParams.set("REG_ID", channel);	// 등록자

						dao.insert("dist.insertOrganPinNoInfo", pinParams);

						// 판매 상품 PIN 상태 변경
						TAData goodsParams = new TAData(false);

						goodsParams.set("PIN_STAT_CD", "2");	// 핀상태코드
						goodsParams.set("PIN_MNG_NO", pinMngCd);	// PIN 관리번호
						goodsParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드
						goodsParams.set("REG_ROUND", pinRound);	// 등록회차

						// After each PIN is placed on the sales product, updateChGoodsPinStat sets
						// PIN state 2, matched by management number, product code and round.
						dao.update("dist.updateChGoodsPinStat", goodsParams);

					} catch (Exception e) {
			        	logger.error("핀업로드 중 에러가 발생 하였습니다.", e);
			        	throw new ComBizException("G104");//핀업로드 중 에러가 발생 하였습니다.
			        }
				}
			}

			try {
				TAData goodsParams = new TAData(false);

				// Both counters receive the size of this request's list; for example, a 50-entry
				// pin_list sets total and remaining to 50.
				goodsParams.set("GOODS_TOT_CNT", pins.size());	// 상품총수량
				goodsParams.set("GOODS_REMAIN_CNT", pins.size());	// 상품남은수량
				goodsParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드
				dao.update("dist.updateGoodsTotCnt", goodsParams);

			} catch (Exception e) {
	        	logger.error("핀업로드 중 에러가 발생 하였습니다.", e);
	        	throw new ComBizException("G104");//핀업로드 중 에러가 발생 하였습니다.
	        }

		}
        // PIN_LIST가 존재 하지 않습니다.
		else {
			// A missing or empty pin_list fails with G105. When no registration existed, a
			// management sequence number has already been drawn by this point inside the same
			// transaction.
			logger.error("PIN 리스트가 존재 하지 않습니다.");

			throw new ComBizException("G105");//PIN 리스트가 존재 하지 않습니다.
		}
	}

	/**
	 * PIN 신청
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public TAData goodsPinAppInsert(TAData params) {
		String pinMngCd = "";

		TAData result = new TAData();

		List<String[]> uploadDatas = null;
		long reqCount = 0;
		// Records a request to upload PINs from a CSV file at file_path. The file is fetched and
		// its rows counted, and an application row with PROC_STAT_CD 1 is stored with the path;
		// the PINs themselves are not written here.
		String path = params.getString("file_path");

		InputStream inputStream = null;
		try {
			// Only http and https URLs are accepted. Any other protocol, a malformed URL or a read
			// failure becomes ER97 with the cause attached. The file is read before the product
			// check, so a bad file fails first.
			URL url = new URL(path);
			String protocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IllegalArgumentException("Unsupported file_path protocol : " + protocol);
			}
			inputStream = url.openConnection().getInputStream();

			// CSV 데이터 읽기
			uploadDatas = commonService.readCsvData(inputStream);
		} catch (Exception e) {
			logger.error("파일을 읽는 중 에러가 발생하였습니다.");
    		throw new ComBizException("ER97", e);//파일을 읽는 중 에러가 발생하였습니다.
    	}

		// req_cnt is the number of rows returned by readCsvData, or 0 when the result is null or
		// empty.
		if ((uploadDatas != null) && (uploadDatas.size() > 0)) {
			reqCount = uploadDatas.size();
		}

		logger.debug("size : " + reqCount);
		result.set("req_cnt", reqCount);

		TAData queryParams = new TAData(false);

		queryParams.set("CH_CD", params.getString("channel"));
		queryParams.set("GOODS_CD", params.getString("goods_cd"));

		TAData goodsInfo = dao.select("dist.selectGoodsInfo", queryParams);

		if ( goodsInfo == null ) {
			logger.error("상품 정보가 존재하지 않습니다.");
			throw new ComBizException("G001");//상품 정보가 존재하지 않습니다.
		}

		// PIN 관리번호 조회
		TAData pinRegInfo = dao.select("dist.selectGoodsPinRegInfo", queryParams);

		// This path reads the round from selectAppPinRoundSeqNo, a different statement from the
		// one goodsPinInsert uses.
		String pinRound = dao.selectString("dist.selectAppPinRoundSeqNo", params.getString("goods_cd"));

		if ( pinRegInfo == null ) {
			// PIN 관리 코드 생성
			try {
				params.set("SEQ_DIV_CD", "5");
				dao.insert("dist.getSeqNoInfo", params);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");//DB 시스템 오류입니다
			}

			// PIN 관리번호
			pinMngCd = "PN" + DateUtil.getCurrentDate6() + StringUtils.leftPad(String.valueOf(params.getLong("SEQ_NO")),5,'0');
		} else {
			// PIN 관리번호
			pinMngCd = pinRegInfo.getString("PIN_MNG_NO");
		}

		logger.info("핀 관리 번호 [ " + pinMngCd + " ]");
		// The management number and round returned here are the same pair that keys the
		// goodsPinUpload detail, remain, registration and extraction queries below.
		result.set("pin_mng_no", pinMngCd);
		result.set("reg_round", pinRound);

		try {
			// 핀관리 등록
			TAData pinParams = new TAData(false);

			pinParams.set("PIN_MNG_NO", pinMngCd);	// PIN관리번호
			pinParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드
			pinParams.set("REG_ROUND", pinRound);	// 등록회차
			pinParams.set("PURC_PRICE", params.getLong("purc_price"));	// 매입가
			pinParams.set("EXPIRE_DIV_CD", params.getString("expire_div_cd"));	// 유효기간구분
			pinParams.set("EXPIRE_DT", params.getString("expire_dt"));	// 유효기간
			pinParams.set("FILE_PATH", params.getString("file_path"));	// 파일경로
			pinParams.set("PROC_STAT_CD", "1");	// 처리상태
			pinParams.set("SUPY_CD", params.getString("supy_cd"));	// 구매처 코드
			pinParams.set("SUPY_NM", params.getString("supy_nm"));	// 구매처명
			pinParams.set("CH_CD", params.getString("channel"));	// 유통코드
			pinParams.set("CH_GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));	// 판매 상품 코드
			pinParams.set("REG_ID", params.getString("mng_id"));	// 등록자

			dao.insert("dist.insertGoodsPinUpdAppInfo", pinParams);

		} catch (Exception e) {
        	logger.error("핀업로드 신청 중 에러가 발생 하였습니다.", e);
        	throw new ComBizException("G104");
        }


		return result;
	}


	/**
	 * PIN 추출
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void goodsPinExtract(TAData params) {
		List<TAData> pinExtList = null;

		String channel = params.getString("channel");

		TAData queryParams = new TAData(false);

		queryParams.set("CH_CD", params.getString("channel"));
		queryParams.set("GOODS_CD", params.getString("goods_cd"));

		TAData goodsInfo = dao.select("dist.selectGoodsInfo", queryParams);

		if ( goodsInfo == null ) {
			logger.error("상품 정보가 존재하지 않습니다.");
			throw new ComBizException("G001");//상품 정보가 존재하지 않습니다.
		}

		// The stock available for extraction is counted first. Asking for more than that, such as
		// extat_cnt 30 with 25 available, stops with G107 before any PIN changes.
		long pinExtractCnt = dao.selectInt("dist.selectGoodsPinRegInfoCount", queryParams);

		if ( pinExtractCnt < params.getLong("extat_cnt") ) {
			logger.error("핀 수량이 부족합니다.");
			throw new ComBizException("G107");
		}

		// COUNT limits selectB2bPinTarketList to the requested number. Each returned PIN then
		// moves to state 3, recording the supply price and the extraction number extat_no.
		queryParams.set("COUNT", params.getLong("extat_cnt"));	// 추출건수
		pinExtList = dao.selectList("dist.selectB2bPinTarketList", queryParams);

		for (TAData pinRow : pinExtList) {

			try {
        		// PIN 상태 출금[판매]으로 변경
    			TAData pinParams = new TAData(false);

    			pinParams.set("PIN_STAT_CD", "3");	// 핀상태코드
    			pinParams.set("SUPY_PRICE", params.getLong("supy_price"));	// 판매가격
    			pinParams.set("CH_CD", params.getString("channel"));	// 유통코드
    			pinParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드
    			pinParams.set("PIN_NO", pinRow.getString("PIN_NO"));	// 발권핀번호
    			pinParams.set("EXTAT_NO", params.getString("extat_no"));	// 추출번호

    			dao.update("dist.updateB2bPinStat", pinParams);

    		} catch (Exception e) {
    			logger.error("핀업로드 중 에러가 발생 하였습니다.", e);
    			throw new ComBizException("G104");//핀업로드 중 에러가 발생 하였습니다.
    		}
		}
	}

	/**
	 * 카운트
	 *
	 * @param params
	 * @return PIN 업로드 카운트
	 */
	public long goodsPinUploadListCount(TAData params) {
		// Adds brand, supplier and keyword filters only when they are non-empty, the same way
		// goodsPinUploadList does. The count and the page it pairs with therefore cover the same
		// rows for the channel.
		long pinCount = 0;

		try {
			TAData queryParams = new TAData(false);

    		if ( StringUtils.isNotEmpty(params.getString("brand_id")) ) {
    			queryParams.set("BRND_ID", params.getString("brand_id"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("supy_cd")) ) {
    			queryParams.set("SUPY_CD", params.getString("supy_cd"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("keyword")) ) {
    			queryParams.set("KEYWORD", params.getString("keyword"));
			}

			queryParams.set("CH_CD", params.getString("channel"));
			pinCount = dao.selectInt("dist.selectPinUploadListCount", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinCount;
	}

	/**
	 * PIN 업로드 리스트
	 *
	 * @param params
	 * @return PIN 업로드 상세 리스트
	 */
	public List<TAData> goodsPinUploadList(TAData params) {

		List<TAData> pinList = null;

		try {
			TAData queryParams = new TAData(false);

    		if ( StringUtils.isNotEmpty(params.getString("brand_id")) ) {
    			queryParams.set("BRND_ID", params.getString("brand_id"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("supy_cd")) ) {
    			queryParams.set("SUPY_CD", params.getString("supy_cd"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("keyword")) ) {
    			queryParams.set("KEYWORD", params.getString("keyword"));
			}

			queryParams.set("CH_CD", params.getString("channel"));
			// Paging values pass through as strings, unparsed, for the SQL to apply.
			queryParams.set("firstIndex", params.getString("firstIndex"));
	    	queryParams.set("recordCountPerPage", params.getString("recordCountPerPage"));

	    	pinList = dao.selectList("dist.selectPinUploadList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinList;
	}

	/**
	 * 상품 정보
	 *
	 * @param params
	 * @return 상품 정보
	 */
	public TAData goodsPinUploadGoodsDetailInfo(TAData params) {

		TAData result = null;

		try {
			TAData queryParams = new TAData(false);
			// Upload detail is keyed by management number and round only, with no channel filter.
			queryParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));
			queryParams.set("REG_ROUND", params.getString("reg_round"));

			result = dao.select("dist.selectPinUploadGoodsInfo", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return result;
	}

	/**
	 * PIN 업로드 잔여 리스트
	 *
	 * @param params
	 * @return PIN 업로드 잔여 리스트
	 */
	public List<TAData> goodsPinUploadRemainInfo(TAData params) {

		List<TAData> pinRemainList = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));
			queryParams.set("REG_ROUND", params.getString("reg_round"));
			// ch_goods_cd is sent as GOODS_CD, which narrows the remaining PINs to one sales
			// product within the caller's channel.
			queryParams.set("GOODS_CD", params.getString("ch_goods_cd"));
			queryParams.set("CH_CD", params.getString("channel"));

			pinRemainList = dao.selectList("dist.selectPinUploadRemainList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinRemainList;
	}


	/**
	 * PIN 업로드 폐기
	 *
	 * @param params
	 * @return PIN 업로드 폐기
	 */
	public List<TAData> goodsPinUploadCancelList(TAData params) {
		List<TAData> pinCancelList = null;

		try {
			TAData queryParams = new TAData(false);

			// select_type 1 filters by the year value in REG_DT. Any other value, including a
			// missing one, filters by the st_dt to en_dt range.
			if ( StringUtils.equals(params.getString("select_type"), "1") ) {
				queryParams.set("TYPE", "1");
	    		queryParams.set("REG_DT", params.getString("year"));
			} else {
				queryParams.set("TYPE", "2");
	    		queryParams.set("ST_DT", params.getString("st_dt"));
	    		queryParams.set("EN_DT", params.getString("en_dt"));
			}

    		queryParams.set("GOODS_CD", params.getString("ch_goods_cd"));
			queryParams.set("CH_CD", params.getString("channel"));

			pinCancelList = dao.selectList("dist.selectPinUploadCancelList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinCancelList;
	}

	/**
	 * PIN 업로드 등록 리스트
	 *
	 * @param params
	 * @return PIN 업로드 등록 리스트
	 */
	public List<TAData> goodsPinUploadRegList(TAData params) {

		List<TAData> pinRegList = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));
			queryParams.set("REG_ROUND", params.getString("reg_round"));
			pinRegList = dao.selectList("dist.selectPinUploadRegList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinRegList;
	}

	/**
	 * PIN 업로드 추출
	 *
	 * @param params
	 * @return PIN 업로드 추출
	 */
	public List<TAData> goodsPinUploadB2bList(TAData params) {

		List<TAData> pinB2bList = null;

		try {
			TAData queryParams = new TAData(false);

			queryParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));
			queryParams.set("REG_ROUND", params.getString("reg_round"));

			pinB2bList = dao.selectList("dist.selectPinUploadB2bList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinB2bList;
	}

	/**
	 * PIN 추출 카운트
	 *
	 * @param params
	 * @return PIN 추출 카운트
	 */
	public long goodsPinExtractListCount(TAData params) {
		long pinExtractCount = 0;

		try {
			TAData queryParams = new TAData(false);

			String selectType = params.getString("select_type");

			// SEL carries select_type through to the SQL. Channel is added only for type 2 and
			// product only for type 3, so other types query with neither filter;
			// goodsPinExtractList builds the same filters.
			queryParams.set("SEL", selectType);

			if ( StringUtils.equals(selectType, "2") ) {
				queryParams.set("CH_CD", params.getString("channel"));
			}

			if ( StringUtils.equals(selectType, "3") ) {
				queryParams.set("GOODS_CD", params.getString("goods_cd"));
			}

			pinExtractCount = dao.selectInt("dist.selectB2bPinListCount", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinExtractCount;
	}

	/**
	 * PIN 추출 리스트
	 *
	 * @param params
	 * @return PIN 추출 상세 리스트
	 */
	public List<TAData> goodsPinExtractList(TAData params) {

		List<TAData> pinExtList = null;

		String channel = params.getString("channel");

		try {
			TAData queryParams = new TAData(false);

			String selectType = params.getString("select_type");

			queryParams.set("SEL", selectType);

			if ( StringUtils.equals(selectType, "2") ) {
				queryParams.set("CH_CD", params.getString("channel"));
			}

			if ( StringUtils.equals(selectType, "3") ) {
				queryParams.set("GOODS_CD", params.getString("goods_cd"));
			}

			// These are the same filters as goodsPinExtractListCount, plus the paging window, so
			// page and total stay consistent.
			queryParams.set("firstIndex", params.getString("firstIndex"));
	    	queryParams.set("recordCountPerPage", params.getString("recordCountPerPage"));

			pinExtList = dao.selectList("dist.selectB2bPinList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return pinExtList;
	}

	/**
	 * 제휴사 연동 리스트
	 *
	 * @param params
	 * @return 제휴사 연동 리스트
	 */
	public List<TAData> supyLinkList(TAData params) {

		List<TAData> linkList = null;

		try {
			TAData queryParams = new TAData(false);

			queryParams.set("CH_CD", params.getString("channel"));
			// The supplier code is passed as BRND_ID, so links are looked up by channel and brand
			// ID, matching how supyLinkInsert and supyLinkUpdate store them.
			queryParams.set("BRND_ID", params.getString("supy_cd"));

			linkList = dao.selectList("dist.selectChLinkList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return linkList;
	}


	/**
	 * 제휴사 연동 등록
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void supyLinkInsert(TAData params) {

		try
		{
			// Links are only added here. Existing rows for the channel and brand stay, and an
			// empty or missing link_list writes nothing.
			List<TAData> links = (List<TAData>)params.get("link_list");

			if ((links != null) && (links.size() > 0)) {
    			for (TAData row : links) {
    				TAData param = new TAData(false);

    				param.set("CH_CD", params.getString("channel")); // 유통채널 코드
    				param.set("BRND_ID", params.getString("supy_cd")); // 브랜드 ID
    				param.set("PROC_DIV_CD", row.getString("proc_div_cd")); // 처리구분코드
    				param.set("LINK_URL", row.getString("link_url")); // Link URL
    				param.set("CLS_NM", row.getString("cls_nm")); // 클래스명

                    try {
						dao.insert("dist.insertChLinkInfo", param);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");//DB 시스템 오류입니다
					}
                }
            }


		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");// DB 시스템 오류입니다
		}

	}

	/**
	 * 제휴사 연동 수정
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void supyLinkUpdate(TAData params) {

		try
		{
			TAData queryParams = new TAData(false);

			queryParams.set("CH_CD", params.getString("channel")); // 유통채널 코드
    		queryParams.set("BRND_ID", params.getString("supy_cd")); // 브랜드 ID

			// All links for the channel and brand are deleted first and link_list is then
			// inserted. An empty list therefore removes every link for that pair.
			dao.delete("dist.deleteChLinkInfo", queryParams);

			List<TAData> links = (List<TAData>)params.get("link_list");

			if ((links != null) && (links.size() > 0)) {
    			for (TAData row : links) {
    				TAData param = new TAData(false);

    				param.set("CH_CD", params.getString("channel")); // 유통채널 코드
    				param.set("BRND_ID", params.getString("supy_cd")); // 브랜드 ID
    				param.set("PROC_DIV_CD", row.getString("proc_div_cd")); // 처리구분코드
    				param.set("LINK_URL", row.getString("link_url")); // Link URL
    				param.set("CLS_NM", row.getString("cls_nm")); // 클래스명

	    			dao.insert("dist.insertChLinkInfo", param);
                }
            }

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");// DB 시스템 오류입니다
		}

	}

	/**
	 * 카운트
	 *
	 * @param params
	 * @return 발권 리스트 카운트
	 */
	public long issueListCount(TAData params) {
		// Uses the same optional brand, supplier and keyword filters as issueList, scoped to the
		// caller's channel.
		long issueCount = 0;

		try {
			TAData queryParams = new TAData(false);

    		if ( StringUtils.isNotEmpty(params.getString("brand_id")) ) {
    			queryParams.set("BRND_ID", params.getString("brand_id"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("supy_cd")) ) {
    			queryParams.set("SUPY_CD", params.getString("supy_cd"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("keyword")) ) {
    			queryParams.set("KEYWORD", params.getString("keyword"));
			}

			queryParams.set("CH_CD", params.getString("channel"));
			issueCount = dao.selectInt("dist.selectIssueListCount", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return issueCount;
	}


	/**
	 * 발권 리스트
	 *
	 * @param params
	 * @return 발권 리스트
	 */
	public List<TAData> issueList(TAData params) {
		List<TAData> issueList = null;

		try {
			TAData queryParams = new TAData(false);

    		if ( StringUtils.isNotEmpty(params.getString("brand_id")) ) {
    			queryParams.set("BRND_ID", params.getString("brand_id"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("supy_cd")) ) {
    			queryParams.set("SUPY_CD", params.getString("supy_cd"));
			}

    		if ( StringUtils.isNotEmpty(params.getString("keyword")) ) {
    			queryParams.set("KEYWORD", params.getString("keyword"));
			}

			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("firstIndex", params.getString("firstIndex"));
	    	queryParams.set("recordCountPerPage", params.getString("recordCountPerPage"));

			issueList = dao.selectList("dist.selectIssueList", queryParams);

		} catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");//DB 시스템 오류입니다
        }

		return issueList;
	}

	/**
	 * 대량 발권 신청
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void largeIssueApp(TAData params) {
		// Queues a bulk issuance. It checks the product and the available PIN count, writes a
		// header row under b2b_channel, then writes one detail row per selected PIN. Unlike
		// largeIssueProc, no tickets are issued in this method.
		List<TAData> pinExtList = null;

		String channel = params.getString("channel");

		TAData queryParams = new TAData(false);

		queryParams.set("CH_CD", params.getString("channel"));
		queryParams.set("GOODS_CD", params.getString("goods_cd"));

		TAData goodsInfo = dao.select("dist.selectGoodsInfo", queryParams);

		if ( goodsInfo == null ) {
			logger.error("상품 정보가 존재하지 않습니다.");
			throw new ComBizException("G001");//상품 정보가 존재하지 않습니다.
		}

		// The management number is added to the same query object, so the availability count is
		// limited to channel, product and that number.
		queryParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));

		long largeImpslCnt = dao.selectInt("dist.selectLargeIssuePsblCount", queryParams);

		if ( largeImpslCnt < params.getLong("large_issue_cnt") ) {
			logger.error("핀 수량이 부족합니다.");
			throw new ComBizException("G107");
		}

		// 대량 발권 등록
		TAData largeParams = new TAData(false);

		// The header and detail rows use b2b_channel; channel is used only for the product lookup
		// and the availability check.
		largeParams.set("CH_CD", params.getString("b2b_channel"));	// 유통코드
		largeParams.set("BRND_ID", params.getString("brand_id"));	// 브랜드 ID
		largeParams.set("LARGE_ISSUE_NM", goodsInfo.getString("GOODS_NM"));	// goods Name 상품이름 넣기
		largeParams.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));	// 판매상품코드
		largeParams.set("LARGE_ISSUE_DIV_CD", "3");	// 대량발권구분코드
		largeParams.set("GOODS_DIV_CD", "1");	// 상품구분코드
		largeParams.set("STAT_CD", "2");	// 상태코드
		largeParams.set("TOT_CNT", params.getLong("large_issue_cnt"));	// 총건수
		// TOT_AMT is the sales price times the requested count; for example, 5000 × 10 gives
		// 50000. It uses the requested count, not the number of rows selected later.
		long salesPrice = goodsInfo.getLong("SALES_PRICE")*params.getLong("large_issue_cnt");
		largeParams.set("TOT_AMT", salesPrice);	// 총금액
		largeParams.set("TOT_SUCES_CNT", 0);	// 총성공건수
		largeParams.set("TOT_FAIL_CNT", 0);	// 총실패건수
		largeParams.set("PROC_DIV_CD", 1);	// 처리구분코드
		largeParams.set("RESRV_DTTM", "");	// 예약일시
		largeParams.set("SEND_YN", "N");	// 전송여부
		largeParams.set("SEND_DIV_CD", "0");	// 전송구분코드
		largeParams.set("REG_ID", params.getString("req_id"));	// 등록자

		dao.insert("dist.insertLargeIssueInfo", largeParams);
		// insertLargeIssueInfo writes the new header key into largeParams as SEQ_NO. That key is
		// copied into params as issue_req_no for the caller and stamped on every detail row.
		params.set("issue_req_no", largeParams.getString("SEQ_NO"));	// 대량 발권 요청번호

		queryParams.set("COUNT", params.getLong("large_issue_cnt"));	// 추출건수
		pinExtList = dao.selectList("dist.selectB2bPinLargeTarketList", queryParams);

		for (TAData pinRow : pinExtList) {

			try {

				TAData largeDtlParams = new TAData(false);

				largeDtlParams.set("CH_CD", params.getString("b2b_channel"));	// 유통코드
				largeDtlParams.set("SEQ_NO", largeParams.getLong("SEQ_NO"));	// 대량 발권 시퀀스 번호
				largeDtlParams.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));	// 상품코드
				largeDtlParams.set("SALES_AMT", goodsInfo.getLong("SALES_PRICE"));	// 판매가격
				largeDtlParams.set("PROC_STAT_CD", "1");	// 처리상태코드
				largeDtlParams.set("PIN_NO", pinRow.getString("PIN_NO"));	// 발권핀번호

				dao.insert("dist.insertLargeIssueDtlInfo", largeDtlParams);

			} catch (Exception e) {
	        	logger.error("핀업로드 중 에러가 발생 하였습니다.", e);
	        	throw new ComBizException("G104");//핀업로드 중 에러가 발생 하였습니다.
	        }
		}
	}

	/**
	 * 대량 발권 신청 발권 가능 수량
	 *
	 * @param params
	 * @return 발권 가능 수량
	 */
	@Transactional(rollbackFor = { Exception.class })
	public long largeIssuePsblCount(TAData params) {

		TAData queryParams = new TAData(false);

		queryParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));

		// Counts issuable PINs by management number alone, without the channel and product filters
		// used by the checks in largeIssueApp and largeIssueProc.
		long largeImpslCnt = dao.selectInt("dist.selectLargeIssuePsblCount", queryParams);

		return largeImpslCnt;
	}


	/**
	 * 판매상품 발권
	 *
	 * @param params
	 * @return 발권 결과
	 */
	@Transactional(rollbackFor = { Exception.class })
	public TAData largeIssueProc(TAData params) {
		// At most 2000 tickets are allowed per call. A request for 2001 fails with G108 before any
		// database access.
		if ( params.getLong("large_issue_cnt") > 2000 ) {
			logger.error("대량 선발급 최대 건수를 초과 하였습니다.최대 2000건");
			throw new ComBizException("G108");//대량 선발급 최대 건수를 초과 하였습니다.최대 2000건
		}

		TAData queryParams = new TAData(false);

		queryParams.set("CH_CD", params.getString("channel"));
		queryParams.set("GOODS_CD", params.getString("goods_cd"));

		TAData goodsInfo = dao.select("dist.selectGoodsInfo", queryParams);

		if ( goodsInfo == null ) {
			logger.error("상품 정보가 존재하지 않습니다.");
			throw new ComBizException("G001");//상품 정보가 존재하지 않습니다.
		}

		queryParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));

		long largeImpslCnt = dao.selectInt("dist.selectLargeIssuePsblCount", queryParams);

		if ( largeImpslCnt < params.getLong("large_issue_cnt") ) {
			logger.error("핀 수량이 부족합니다.");
			throw new ComBizException("G107");
		}

		queryParams.set("COUNT", params.getLong("large_issue_cnt"));	// 추출건수
		List<TAData> pinExtList = dao.selectList("dist.selectB2bPinLargeTarketList", queryParams);

		String trxNo = "";
		int goodsCount = 0;
		int ticketCount = 0;
		float goodsPaymentAmount = 0;

		List<TAData> ticketHis = new ArrayList<TAData>();
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

		TAData ticketInfo = new TAData();

		logger.debug("선발급 대상 리스트 : ["+pinExtList+"]");
		if ((pinExtList != null) && (pinExtList.size() > 0)) {
			// Each selected PIN becomes its own transaction, in this order: a fresh trxNo, a goods
			// history row, a transaction row, a ticket from GoodsService, then the PIN status
			// update. Any failure rolls back every PIN of the call.
			for ( TAData pinRow : pinExtList )
			{
				// 거래번호 생성
				trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
				if(logger.isInfoEnabled()){logger.info("새로운 거래번호가 생성되었습니다. [" + trxNo + "]");}

				// IO정보 변수 추출
				String goodsCode = goodsInfo.getString("CH_GOODS_CD");
				// The price is read as a float, so SALE_PRICE and PAY_AMT carry float values.
				// Every transaction holds exactly one item and one ticket.
				float salePrice = goodsInfo.getFloat("SALES_PRICE");

				goodsCount = 1;
				ticketCount = 1;
				goodsPaymentAmount = salePrice;

					// 거래별 상품 정보 이력 저장
					TAData trxGoodsHis = new TAData(false);

					trxGoodsHis.set("TRX_NO", trxNo);
					trxGoodsHis.set("CH_GOODS_CD", goodsCode);
					trxGoodsHis.set("GOODS_CNT", 1);
					trxGoodsHis.set("GOODS_NM", goodsInfo.getString("GOODS_NM"));
					trxGoodsHis.set("SALE_PRICE", salePrice);

					try {
						dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");//DB 시스템 오류입니다
					}

					// 구매자 고객ID 생성
					String cid = DateUtil.getCurrentDate6() + DateUtil.getCurrentTime() + "S" + UUIDUtils.createRandomNumber(6);

					// 거래 기본 정보 저장
					TAData trxHis = new TAData(false);

					trxHis.set("TRX_NO", trxNo);
					trxHis.set("CH_CD", params.getString("b2b_channel"));
					trxHis.set("TRX_DIV_CD", "1");
					trxHis.set("BUY_DIV_CD", "1");
					// EXT_ORDER_NO is the caller's trx_no and is shared by every transaction of
					// this call, while TRX_NO is unique per PIN.
					trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));
					// The customer ID is built per PIN from DateUtil.getCurrentDate6(),
					// DateUtil.getCurrentTime(), the letter S and UUIDUtils.createRandomNumber(6).
					trxHis.set("CUST_ID", cid);
					trxHis.set("PAY_DIV_CD", "0");
					trxHis.set("SEND_DIV_CD", "0");
					trxHis.set("PAY_AMT", goodsPaymentAmount);
					trxHis.set("GOODS_CNT", goodsCount);
					trxHis.set("PAY_METHOD_CNT", 0);
					trxHis.set("TICKET_CNT", ticketCount);
					trxHis.set("STAT_CD", "1");

					try {
						dao.insert("goods.insertTrxHis", trxHis);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");//DB 시스템 오류입니다
					}

					// params is rewritten for each PIN before issueTickets, so the call sees the
					// current decrypted PIN, this transaction number and this amount. The values
					// from the previous PIN are overwritten, not cleared.
					params.set("pinNo", commonService.getDecStr(pinRow.getString("PIN_NO"))); // PIN 번호
					params.set("order_no", trxNo);
					params.set("payment_amt", goodsPaymentAmount);

    				// 발권 처리
    				trxHis.set("TRX_DIV_CD", "1");
					// issueTickets receives the same trxHis that was just inserted, with
					// TRX_DIV_CD set to 1 again.
					ticketHis = goodsService.issueTickets(params, trxHis);

					// 발권 처리 판매 상품 PIN 상태 변경
					try {
						TAData updParams = new TAData();

						updParams.set("PIN_NO", pinRow.getString("PIN_NO"));	// PIN NO
						updParams.set("PIN_MNG_NO", params.getString("pin_mng_no"));	// PIN 관리번호
						updParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드
						updParams.set("CH_CD", params.getString("b2b_channel"));	// 유통코드

						// The PIN status update matches the stored encrypted PIN, the management
						// number, the product code and b2b_channel.
						dao.update("dist.updateGoodsPinStat", updParams);

					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");//DB 시스템 오류입니다
					}

    				// ResultSet 정보
    				TAData issueRow = new TAData(false);

    				// Only the first ticket of the returned list is reported. An empty list from
    				// issueTickets raises IndexOutOfBoundsException, which rolls back the whole
    				// call.
    				issueRow.set("order_no", ticketHis.get(0).getString("TRX_NO"));
    				issueRow.set("goods_code", ticketHis.get(0).getString("CH_GOODS_CD"));
    				issueRow.set("ticket_no", ticketHis.get(0).getString("TICKET_NO"));
    				issueRow.set("pin_no", ticketHis.get(0).getString("PIN_NO"));
    				issueRow.set("expire_date", ticketHis.get(0).getString("EXP_DT"));
    				issueRow.set("short_url", ticketHis.get(0).getString("SHORT_URL"));

    				outputList.add(issueRow.toMap());

				}
		}


		// The result has the single key tickets, holding one map per issued PIN in selection
		// order, or an empty list when no PIN was selected.
		ticketInfo.set("tickets", outputList);

		return ticketInfo;
	}

	/**
	 * 판매 상품 PIN 등록
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = { Exception.class })
	public void salesGoodsPinRegist(TAData params) {
		// Moves uploaded PINs onto a sales product in batches. It checks the count, selects the
		// requested number of PINs, then inserts each batch of up to 1000 into the sales-product
		// PIN table and marks them state 2.
		params.set("GOODS_CD", params.getString("goods_cd"));

		// params itself serves as the query object, with GOODS_CD copied from goods_cd. Asking for
		// more than is available, such as pin_reg_cnt 1200 with 1000 available, fails with G107.
		long psblCount = dao.selectInt("dist.selectChGoodsPinPsblCount", params);

		if ( params.getLong("pin_reg_cnt") > psblCount ) {
			logger.error("핀 수량이 부족합니다.");
			throw new ComBizException("G107");
		}

		List<TAData> pinExtList = null;

		TAData queryParams = new TAData();
		long pinRegCnt = params.getLong("pin_reg_cnt");

		queryParams.set("COUNT", pinRegCnt);	// 추출건수
		queryParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드

		pinExtList = dao.selectList("dist.selectChGoodsPinTarketList", queryParams);

		if(pinExtList.size() < 0) {
			logger.error("핀 수량이 부족합니다.");
			throw new ComBizException("G107");
		}


		// 1000건 단위로 나누어 처리
		long defaultCnt = 1000;
		// The batch count is the ceiling of pin_reg_cnt / 1000. For example, 2500 leaves remainder
		// 500, giving 2 + 1 = 3 batches; 2000 gives exactly 2; 0 gives none.
		long procCntList = 0;
		if ( ( pinRegCnt % defaultCnt ) > 0 ) {
			procCntList = ( pinRegCnt / defaultCnt ) + 1;
		} else {
			procCntList = (pinRegCnt / defaultCnt);
		}

		logger.debug("총 돌아야 하는 건수 : [" + procCntList + "]");

		int i = 0;
		int procCnt = 0;
		while ( i < procCntList ) {

			TAData pinParams = new TAData(false);
			TAData goodsParams = new TAData(false);

			List<Map<String, Object>> organList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> pinNoList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> pinMngNoList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> goodsCdList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> regRoundList = new ArrayList<Map<String, Object>>();

			// procCnt carries over between batches, so each pass resumes where the last one
			// stopped and breaks on reaching 1000 × (i + 1). Batch 0 takes rows 0–999, batch 1
			// rows 1000–1999, and batch 2 rows 2000–2499.
			for ( int j = procCnt; j < pinExtList.size(); j++ )
			{
				try {
					TAData pinRow = pinExtList.get(j);
					Map<String, Object> pinInfoMap = new HashMap<String, Object>();

					// 기본 세팅 값
					String chCd = params.getString("channel");
					// GOODS_CD in the inserted row is the sales product code ch_goods_cd, while
					// the status lists use each selected row's own GOODS_CD.
					String goodsCd = params.getString("ch_goods_cd");
					String pinNo = pinRow.getString("PIN_NO");
					String regId = params.getString("req_id");
					String regRound = pinRow.getString("REG_ROUND");
					String pinMngNo = pinRow.getString("PIN_MNG_NO");

					pinInfoMap.put("CH_CD", chCd);
					pinInfoMap.put("GOODS_CD", goodsCd);
					pinInfoMap.put("PIN_NO", pinNo);
					pinInfoMap.put("ISSUE_YN", "N");
					pinInfoMap.put("REG_ID", regId);
					pinInfoMap.put("REG_ROUND", regRound);
					pinInfoMap.put("PIN_MNG_NO", pinMngNo);

	                organList.add(pinInfoMap);

	                Map<String, Object> pinNoMap = new HashMap<String, Object>();
					Map<String, Object> pinMngNoMap = new HashMap<String, Object>();
					Map<String, Object> goodsCdMap = new HashMap<String, Object>();
					Map<String, Object> regRoundMap = new HashMap<String, Object>();

					pinNoMap.put("PIN_NO", pinNo);
					pinMngNoMap.put("PIN_MNG_NO", pinRow.getString("PIN_MNG_NO"));
					goodsCdMap.put("GOODS_CD", pinRow.getString("GOODS_CD"));
					regRoundMap.put("REG_ROUND", pinRow.getString("REG_ROUND"));
					pinNoList.add(pinNoMap);
					pinMngNoList.add(pinMngNoMap);
					goodsCdList.add(goodsCdMap);
					regRoundList.add(regRoundMap);
					procCnt++;

					if(procCnt == ( defaultCnt * (i+1) )) {
						break;
					}
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");//DB 시스템 오류입니다
				}
			}
			logger.debug("[" + i + "]번째 DB 처리");
			pinParams.set("organ_list", organList);

			// The whole batch is inserted in one statement from organ_list. The four parallel
			// lists, filled in the same order, then drive one bulk status update.
			dao.insert("dist.insertOrganPinNoInfoRealTime", pinParams);

			// 판매 상품 PIN 상태 변경
			goodsParams.set("PIN_STAT_CD", "2");	// 핀상태코드
			goodsParams.set("pin_list", pinNoList);
			goodsParams.set("pinMngNo_list", pinMngNoList);
			goodsParams.set("goodsCd_list", goodsCdList);
			goodsParams.set("regRound_list", regRoundList);

			dao.update("dist.updateChGoodsPinStatRealTime", goodsParams);

			try {
				TAData goodsInfoParams = new TAData(false);

				// Both stock counters are set to the full selection size on every pass, for
				// example 2500 on each of three passes, so the final value equals the number of
				// PINs selected.
				goodsInfoParams.set("GOODS_TOT_CNT", pinExtList.size());	// 상품총수량
				goodsInfoParams.set("GOODS_REMAIN_CNT", pinExtList.size());	// 상품남은수량
				goodsInfoParams.set("GOODS_CD", params.getString("goods_cd"));	// 상품코드
				dao.update("dist.updateGoodsTotCnt", goodsInfoParams);

			} catch (Exception e) {
				logger.error("핀업로드 중 에러가 발생 하였습니다.", e);
				throw new ComBizException("G104");//핀업로드 중 에러가 발생 하였습니다.
			}
			i++;
		}


	}
}
