/*
 * The library JSON's top level: a single operators array.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;

import lombok.Data;

@Data
public class OperatorLibraryDto {
    private List<OperatorDto> operators;
}
