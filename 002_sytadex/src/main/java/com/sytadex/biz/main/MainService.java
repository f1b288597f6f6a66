/*
 * Builds query parameters from request values and runs the catalogue queries through commonDao.
 * getBest asks main.selectBest for up to a requested number of goods. When that returns too few,
 * it fills the gap from main.selectRecent and skips goods already listed. getBrands runs
 * main.selectBrandList with defaulted query and sort types, and both methods log any exception and
 * rethrow it as ComBizException C999.
 */
package com.sytadex.biz.main;

import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("mainService")
public class MainService {
	private static final Logger logger = LoggerFactory.getLogger(MainService.class);
	
	@Resource(name="commonDao")
	private CommonDao dao;
	
	public List<TAData> getBest(TAData params) {
		List<TAData> bestList = null;
		TAData queryParams = null;
		
		try {
			// Default limit when count is absent, blank or not all digits. isNumeric rejects signs
			// and decimals, so "-5" or "2.5" keep 10, while "0" gives 0. A digit string too large
			// for int makes toInt return its default of 0.
			int queryCount = 10;
			
			queryParams = new TAData(false);
			//채널 ID
			queryParams.set("CH_CD", params.getString("channel"));
			
			//최대 조회 수
			String countString = StringUtils.trimToEmpty(params.getString("count")); 
			if (StringUtils.isNotEmpty( countString ) && StringUtils.isNumeric(countString)) {
				queryCount = NumberUtils.toInt(countString);
			}
			queryParams.set("COUNT", queryCount);
			
			//위도
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))) {
				queryParams.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			}
			
			//경도
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))) {
				queryParams.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			}
			
			//Best 상품조회
			bestList = dao.selectList("main.selectBest", queryParams);

			if(bestList == null || bestList.size() < queryCount) {
				if(bestList == null) {
					queryParams.set("COUNT", queryCount);
				} else {
					// Asks only for the shortfall: count 10 with 7 best rows sets COUNT to 3, and
					// main.selectRecent also sees the same CH_CD and coordinates.
					queryParams.set("COUNT", queryCount - bestList.size());	
				}
				
				List<TAData> recentList = dao.selectList("main.selectRecent", queryParams);
				
				// Recent rows whose CH_GOODS_CD already appears in the list are dropped, so the
				// result can still hold fewer than queryCount rows. Appended rows always follow
				// the best rows.
				for(TAData recentInfo : recentList) {
					boolean isExist = false;
					for(TAData bestInfo : bestList) {
						if(StringUtils.equals(recentInfo.getString("CH_GOODS_CD"), bestInfo.getString("CH_GOODS_CD"))) {
							isExist = true;
							break;
						}
					}
					
					if(!isExist) {
						bestList.add(recentInfo);
					}
				}
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return bestList;
	}
	
	public List<TAData> getBrands(TAData params) {
		List<TAData> brandList = null;
		TAData queryParams = null;
		
		try {
			queryParams = new TAData(false);
			//채널 ID
			queryParams.set("CH_CD", params.getString("channel"));
			
			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			// A blank query_type is normalised to "1", and only other values add CATEGORY, taken
			// untrimmed from the request; query_type "2" with category "A" sends QUERY 2 and
			// CATEGORY A.
			if(StringUtils.isEmpty(queryType) || StringUtils.equals(queryType, "1")) {
				queryType = "1";
			} else {
				//카테고리 코드
				queryParams.set("CATEGORY", params.getString("category"));
			}
			queryParams.set("QUERY", queryType);
			
			//정렬 Type
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			// With no sort_type given, sort type "1" is used.
			if(StringUtils.isEmpty(sortType)) {
				sortType = "1";
			}
			queryParams.set("SORT", sortType);
			
			brandList = dao.selectList("main.selectBrandList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return brandList;
	}
}
