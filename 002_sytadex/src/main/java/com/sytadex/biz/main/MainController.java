/*
 * Serves two POST endpoints under /voucher that return catalogue data: best goods and a brand
 * list. Each handler calls commonService.checkChannel with the request's channel code and fetches
 * rows from MainService. It then copies selected database columns into new rows under lowercase
 * response keys and puts the resulting list of maps on the Model. Rows keep the order the service
 * returned them in, and an empty result still sets the attribute to an empty list.
 */
package com.sytadex.biz.main;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/voucher")
public class MainController {
	@Resource(name="commonService")
	private CommonService commonService;
	
	@Resource(name="mainService")
	private MainService myService;
	
	/**
	 * Request values such as count, latitude and longitude are read by MainService.getBest, not
	 * here; this handler only reads channel and reshapes the rows.
	 */
	@RequestMapping(value = "/main", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void main(@RequestParams TAData params, Model model) {
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		List<TAData> bestList = myService.getBest(params);
		
		List<Map<String, Object>> outputList = new ArrayList<>();
		TAData bestGoodsInfo = null;
		TAData goodsRow = null;
		
		for(int i = 0; i < bestList.size(); i++) {
			bestGoodsInfo = bestList.get(i);
			
			// A fresh row object per good keeps values from one good out of the next; only the
			// columns listed below reach the response.
			goodsRow = new TAData(false);
			goodsRow.set("goods_code", bestGoodsInfo.getString("CH_GOODS_CD"));
			goodsRow.set("goods_name", bestGoodsInfo.getString("GOODS_NM"));
			goodsRow.set("price", bestGoodsInfo.getString("GOODS_PRICE"));
			goodsRow.set("description", bestGoodsInfo.getString("CH_GOODS_DESC"));
			
			goodsRow.set("image", bestGoodsInfo.getString("IMG_URL"));
			goodsRow.set("usage", bestGoodsInfo.getString("USAGE_NOTI"));
			goodsRow.set("unservice", bestGoodsInfo.getString("UNSVC_NOTI"));
			goodsRow.set("sale_price", bestGoodsInfo.getString("SALES_PRICE"));
			goodsRow.set("dc_rate", bestGoodsInfo.getString("DC_RATE"));
			
			goodsRow.set("description_2", bestGoodsInfo.getString("GOODS_DESC"));
			goodsRow.set("brand_id", bestGoodsInfo.getString("BRND_ID"));
			goodsRow.set("brand_name", bestGoodsInfo.getString("BRND_NM"));
			goodsRow.set("brand_image", bestGoodsInfo.getString("BRND_IMG_URL"));
			goodsRow.set("category", bestGoodsInfo.getString("CATEGORY"));
			
			goodsRow.set("category_image", bestGoodsInfo.getString("CATEGORY_IMG_URL"));
			// Address, phone and coordinates come from the same row as the goods data. The brand
			// endpoint uses shorter keys (addr, lati, longi, tel_no) for the same columns, so
			// clients cannot assume one naming across both endpoints.
			goodsRow.set("address", bestGoodsInfo.getString("ADDR"));
			goodsRow.set("tel", bestGoodsInfo.getString("TEL_NO"));
			goodsRow.set("latitude", bestGoodsInfo.getString("LATI"));
			goodsRow.set("longitude", bestGoodsInfo.getString("LONGI"));
			
			goodsRow.set("distance", bestGoodsInfo.getString("DISTANCE"));
			
			// toMap turns each row into a map, which is the element type the outputList holds.
			outputList.add(goodsRow.toMap());
		}
		
		model.addAttribute("goods", outputList);
	}
	
	/**
	 * query_type, category and sort_type pass through untouched to MainService.getBrands, which
	 * applies their defaults.
	 */
	@RequestMapping(value = "/brands/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void brandList(@RequestParams TAData params, Model model) {
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		List<TAData> brandList = myService.getBrands(params);
		
		List<Map<String, Object>> outputList = new ArrayList<>();
		TAData brandInfo = null;
		TAData brandRow = null;
		
		for(int i = 0; i < brandList.size(); i++) {
			brandInfo = brandList.get(i);
			
			brandRow = new TAData(false);
			brandRow.set("brand_id", brandInfo.getString("BRND_ID"));
			brandRow.set("brand_name", brandInfo.getString("BRND_NM"));
			brandRow.set("brand_image", brandInfo.getString("BRND_IMG_URL"));
			brandRow.set("addr", brandInfo.getString("ADDR"));
			brandRow.set("lati", brandInfo.getString("LATI"));
			brandRow.set("longi", brandInfo.getString("LONGI"));
			
			brandRow.set("tel_no", brandInfo.getString("TEL_NO"));
			brandRow.set("category", brandInfo.getString("CATEGORY"));
			brandRow.set("category_name", brandInfo.getString("CATEGORY_NM"));
			brandRow.set("category_image", brandInfo.getString("CATEGORY_IMG_URL"));
			
			outputList.add(brandRow.toMap());
		}
		
		model.addAttribute("brands", outputList);
	}
}
