/*
 * Reads a user's vision check rows. The latest row is found by matching the user's maximum time,
 * and the full history comes back with training time.
 */
package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.VisionRecord;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Mapper for the vision check detail information.
 * </p>
 */
@Component
@Mapper
public interface VisionRecordMapper extends BaseMapper<VisionRecord> {

    /**
     * The user's row with the user's latest time.
     */
    @Select("SELECT user_id, time, dioptric_type, left_eye_degree, right_eye_degree, left_astigmastism_degree, right_astigmastism_degree, left_axis, right_axis, left_eye_vision, right_eye_vision, double_eye_vision, left_eye_corrective_vision, right_eye_corrective_vision, double_eye_corrective_vision FROM smart_glass.vision_record where user_id = #{userId} and time = (select max(time) from smart_glass.vision_record where user_id = #{userId})")
    VisionRecord findLatestByUserId(Long userId);

    /**
     * Returns all of the user's rows in no set order. Only the three vision fields and
     * trained_time are filled; the other fields stay null.
     */
    @Select("select left_eye_vision, right_eye_vision, double_eye_vision, trained_time from smart_glass.vision_record where user_id = #{hostUserId}")
    List<VisionRecord> findVisionAndTrainedTime(Long hostUserId);
}
