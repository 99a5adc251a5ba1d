package ai.solsavia.code

/**
 * 属性筛选器，用于定义基于属性的筛选条件
 *
 * @property name 属性名称
 * @property value1 属性值 1
 * @property value2 属性值 2
 * @property operator 比较操作符
 * @property dataType 数据类型
 */
data class AttributeFilter(
    var name: String? = null,
    var value1: Any? = null,
    var value2: Any? = null,
    var operator: String? = null,
    var dataType: Int = 0
)
